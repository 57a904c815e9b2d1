/*
 * Rename menu action: it clears menuFor, then stores this category name in renaming as the one
 * being renamed.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.MutableState

internal class CategoryBarRename(
    private val name: String,
    private val menuFor: MutableState<String?>,
    private val renaming: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        renaming.value = name
    }
}
