/*
 * Adapts a span function that also needs the book to the grid's (scope, index) span signature.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.wang.ssts.core.Book

class DiscoverGridItemSpan(private val span: (LazyGridItemSpanScope, Int, Book) -> GridItemSpan, private val items: List<Book>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(
        lazyGridItemSpanScope: LazyGridItemSpanScope,
        i: Int
    ): GridItemSpan {
        // The book comes from this item list, so the index must lie inside it.
        return span(lazyGridItemSpanScope, i, items[i])
    }
}
