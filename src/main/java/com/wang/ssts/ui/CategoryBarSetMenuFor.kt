/*
 * Callback that sets menuFor to this category's name, which targets that category's menu.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.MutableState

internal class CategoryBarSetMenuFor(
    private val name: String,
    private val menuFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuFor.value = name
    }
}
