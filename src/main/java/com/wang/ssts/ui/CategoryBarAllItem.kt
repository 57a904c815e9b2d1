/*
 * Draws the All chip, labelled with the favorites count; it is shown selected only when selected
 * is null, and tapping it passes null to onSelect.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.wang.ssts.core.Library

/**
 * 「全部」筛选 —— 未选分类时为 null
 */
private class CategoryBarAllItem(
    private val selected: String?,
    private val onSelect: (String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CategoryChip("全部 " + Library.favorites.size, selected == null, { onSelect(null) })
    }
}
