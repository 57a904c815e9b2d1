/*
 * Delete menu action: it clears menuFor first, then stores this category name in deleting as the
 * one to delete.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.MutableState

internal class CategoryBarDelete(
    private val name: String,
    private val menuFor: MutableState<String?>,
    private val deleting: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
        deleting.value = name
    }
}
