package com.wang.ssts.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Dropdown for one category; rename and delete each close the menu before setting their own state.
 */
private class CategoryBarMenuContent(
    private val name: String,
    private val menuFor: MutableState<String?>,
    private val renaming: MutableState<String?>,
    private val deleting: MutableState<String?>,
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        // Item text slots come from shared lambdas.
        DropdownMenuItem(`ComposableSingletons$LibraryScreenKt`.`getLambda_5$app_release`(), CategoryBarRename(name, menuFor, renaming))
        DropdownMenuItem(`ComposableSingletons$LibraryScreenKt`.`getLambda_6$app_release`(), CategoryBarDelete(name, menuFor, deleting))
    }
}
