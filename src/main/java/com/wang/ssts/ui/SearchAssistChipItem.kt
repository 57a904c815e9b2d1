/*
 * Renders the assist chip at one index of a source-search list, labelled with the entry name;
 * clicking it passes that source to state.verify.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SearchAssistChipItem(
    private val items: List<SourceSearch>,
    private val state: SearchState,
) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int
        ) {
            // The index must lie within items, or the lookup throws; the click handler captures
            // this item for verification.
            val item = items[index]
            AssistChip(
                onClick = {
                    state.verify(item)
                },
                label = {
                    Text("${item.entry.name} · 验证")
                },
                leadingIcon = {
                    Icon(Icons.Rounded.VerifiedUser, null)
                }
            )
        }
    }
