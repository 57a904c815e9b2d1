/*
 * Draws the new-category chip as a lazy list item; it is never shown selected, and tapping it sets
 * the shared adding state to true.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 「+新建分类」入口
 */
private class CategoryBarAddItem(
    private val adding: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CategoryChip("＋ 新建分类", false, { adding.value = true })
    }
}
