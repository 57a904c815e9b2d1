/*
 * Renders one book row by index and starts paging when the row nears the end of the results.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.wang.ssts.core.Book

    internal class SearchBookItem(
        private val items: List<Book>,
        private val results: List<Book>,
        private val state: SearchState
                                 ) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int
                           ) {
            val book = items[index]
            //加载更多
            if (index >= results.size - 4 && state.hasMore) {
                // Keyed on the result count, so loadMore runs once per size and again after new
                // results arrive.
                LaunchedEffect(results.size) {
                    state.loadMore()
                }
            }
            // The source is shown only when no filter is picked.
            val showSource = state.filter == null
            BookRow(
                book = book,
                showSource = showSource,
                onClick = { Nav.openBook(book) }
            )
        }
    }
