/*
 * Renders one category-bar entry as a chip labelled with the category name and its count, with a
 * dropdown menu in the same box. The menuFor, renaming and deleting holders are shared state
 * passed to the chip's callbacks and the menu content.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

/** 分类栏中每个分类项的视图工厂。 */
class CategoryBarItemContent(
    private val items: List<String>,
    private val count: (String) -> Int,
    private val selected: String,
    private val onSelect: (String?) -> Unit,
    private val menuFor: MutableState<String?>,
    private val renaming: MutableState<String?>,
    private val deleting: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val c = items[i]
        Box(contentAlignment = Alignment.TopStart) {
            // The callbacks are remembered per category, so recomposition reuses them while c
            // stays the same.
            CategoryChip(
                "$c ${count(c)}",
                selected == c,
                remember(onSelect, c) { CategoryBarSelectItem(c, onSelect) },
                remember(c) { CategoryBarSetMenuFor(c, menuFor) },
            )
            // The menu is expanded only while menuFor holds this category. Its unkeyed remember
            // keeps the first menuFor it captured.
            DropdownMenu(menuFor.value == c, remember { CategoryBarClearMenuFor(menuFor) }) {
                CategoryBarMenuContent(c, menuFor, renaming, deleting)(this)
            }
        }
    }
}
