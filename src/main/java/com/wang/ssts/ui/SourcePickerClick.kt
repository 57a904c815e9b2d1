/*
 * Binds a single source entry to the pick callback as a click handler with no arguments.
 */
package com.wang.ssts.ui

import com.wang.ssts.plugin.SourceEntry

internal class SourcePickerClick(private val onPick: (SourceEntry) -> Unit, private val entry: SourceEntry) : () -> Unit {
    override fun invoke() { onPick(entry) }
}
