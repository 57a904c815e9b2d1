/*
 * Adapts a key function taking both index and book into an index-only one, resolving the book from
 * items.
 */
package com.wang.ssts.ui

import com.wang.ssts.core.Book

    internal class SearchBookKey(
        private val key: (index: Int, item: Book) -> Any,
        private val items: List<Book>
                                ) : (Int) -> Any {
        override operator fun invoke(index: Int): Any {
            return key(index, items[index])
        }
}
