/*
 * Pairs a JsSource with a Compose-observable enabled flag, and resolves its group from Settings,
 * where a group missing from Settings.groups reads as "".
 */
package com.wang.ssts.plugin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.wang.ssts.core.Settings

/**
 * 源 + 启用状态。enabled 用 compose state 存。
 * 默认启用规则：在 enabledSources 里则开；否则未被禁用时取源的 enabledByDefault。
 */
class SourceEntry(val source: JsSource) {
    /**
     * Computed once at construction: an id in enabledSources is on even if it is also disabled;
     * otherwise disabledSources turns it off, and unlisted sources use enabledByDefault.
     */
    var enabled by mutableStateOf(
        source.id in Settings.enabledSources ||
            (source.id !in Settings.disabledSources && source.enabledByDefault)
    )
    val id get() = source.id
    val name get() = source.name

    /** 所属分组（未分组 ""）；分组已被删则视为未分组。 */
    val group: String
        get() = Settings.sourceGroups[source.id]?.takeIf { it in Settings.groups } ?: ""
}
