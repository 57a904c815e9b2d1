/*
 * Shows two choice rows bound to Settings search fields, and each pick is written back and saved
 * at once.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.Composable
import com.wang.ssts.core.Settings

@Composable
internal fun SearchSettings() {
    ChoiceRow(
        "同时搜索的源", "网络不好时可以调小",
        Settings.searchConcurrency, listOf(2, 4, 6, 8, 12),
        label = { "$it 个" },
    ) { Settings.searchConcurrency = it; Settings.save() }
    // Passing null gives this row no subtitle.
    ChoiceRow("单个源超时", null,
        Settings.searchTimeoutSeconds, listOf(10, 20, 30, 60),
        label = { "$it 秒" }) { Settings.searchTimeoutSeconds = it; Settings.save() }
}
