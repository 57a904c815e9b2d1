/*
 * Maps a list index to a content type by passing that entry to the supplied function.
 */
package com.wang.ssts.ui

import com.wang.ssts.plugin.SourceEntry

internal class SourcePickerContentType(private val contentType: (SourceEntry) -> Any?, private val items: List<SourceEntry>) :
    (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
