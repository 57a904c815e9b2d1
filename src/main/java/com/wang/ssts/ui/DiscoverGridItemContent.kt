/*
 * Renders one book of the discover grid as either a row or a card, and asks the shared state for
 * another page near the end of the loaded books.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.wang.ssts.core.Book

class DiscoverGridItemContent(private val items: List<Book>, private val state: DiscoverState, private val list: Boolean) {
    @Composable
    operator fun invoke(lazyGridItemScope: LazyGridItemScope, i: Int) {
        val book = items[i]
        // Fetch the next page once one of the last six books is shown
        if (i >= state.books.size - 6) {
            // Keyed on the book count, so the load runs once per count; with 40 books, indices 34
            // to 39 share one call until the count grows.
            LaunchedEffect(state.books.size) { state.loadMore() }
        }
        if (list) {
            BookRow(book, false) { Nav.openBook(book) }
        } else {
            BookCard(book) { Nav.openBook(book) }
        }
    }
}
