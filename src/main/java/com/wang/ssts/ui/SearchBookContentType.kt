/*
 * Gives every book index a null content type after reading items[index], which throws when the
 * index is out of range.
 */
package com.wang.ssts.ui

import com.wang.ssts.core.Book

    internal class SearchBookContentType(
        private val items: List<Book>
                                        ) : (Int) -> Any? {
        override fun invoke(index: Int): Any? {
            items[index]
            return null
        }
}
