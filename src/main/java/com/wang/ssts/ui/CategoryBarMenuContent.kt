/*
 * Fills one category's dropdown with Rename and Delete entries. Each entry clears menuFor, then
 * stores this category's name in renaming or deleting, and those states are shared with the
 * caller.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CategoryBarMenuContent(
    private val name: String,
    private val menuFor: MutableState<String?>,
    private val renaming: MutableState<String?>,
    private val deleting: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem({ Text("重命名") }, CategoryBarRename(name, menuFor, renaming))
        DropdownMenuItem({ Text("删除") }, CategoryBarDelete(name, menuFor, deleting))
    }
}
