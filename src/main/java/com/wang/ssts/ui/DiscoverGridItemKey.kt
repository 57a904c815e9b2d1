/*
 * Per-index key function for the discover grid that reads the book at that index and returns null.
 */
package com.wang.ssts.ui

import com.wang.ssts.core.Book

class DiscoverGridItemKey(private val items: List<Book>) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
