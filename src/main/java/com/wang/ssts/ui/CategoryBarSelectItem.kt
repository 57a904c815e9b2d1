/*
 * Click callback that passes this chip's category name to onSelect.
 */
package com.wang.ssts.ui

internal class CategoryBarSelectItem(
    private val name: String,
    private val onSelect: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(name)
    }
}
