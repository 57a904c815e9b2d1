/*
 * Maps a list index to an item key by passing that entry to the supplied key function.
 */
package com.wang.ssts.ui

import com.wang.ssts.plugin.SourceEntry

internal class SourcePickerItemKey(private val key: (SourceEntry) -> Any, private val items: List<SourceEntry>) :
    (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
