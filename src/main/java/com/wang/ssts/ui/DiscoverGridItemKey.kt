package com.wang.ssts.ui

import com.wang.ssts.core.Book

/**
 * Grid key lookup by position; i must be a valid index into items.
 */
class DiscoverGridItemKey(private val items: List<Book>) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? {
        val book = items[i]
        return null
    }
}
