/*
 * Draws the Uncategorized chip, labelled with count(""). It is shown selected when selected equals
 * "", and tapping it passes "" to onSelect.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CategoryBarUncategorizedItem(
    private val count: (String) -> Int,
    private val selected: String?,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CategoryChip("未分类 " + count(""), selected == "", { onSelect("") })
    }
}
