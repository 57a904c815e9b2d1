/*
 * Callback that resets menuFor to null, so no category's menu is targeted.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.MutableState

internal class CategoryBarClearMenuFor(
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
