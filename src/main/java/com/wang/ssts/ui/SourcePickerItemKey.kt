package com.wang.ssts.ui

import com.wang.ssts.plugin.SourceEntry

/**
 * Keys must be unique across items; the lazy list rejects duplicates.
 */
internal class SourcePickerItemKey(private val key: (SourceEntry) -> Any, private val items: List<SourceEntry>) :
    Function1<Int, Any> {
    override operator fun invoke(it: Int): Any = key(items[it])
}
