/*
 * Renders a filter chip per source search, labelled with its name and book count; clicking it
 * passes the source to state.pickFilter.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SearchFilterChipItem(
    private val items: List<SourceSearch>,
    private val state: SearchState,
) {
        @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int
        ) {
            val item = items[index]
            // Selection compares by equality with the current filter, so a null filter leaves
            // every chip unselected.
            val selected = state.filter == item
            FilterChip(
                selected = selected,
                onClick = {
                    state.pickFilter(item)
                },
                label = {
                    Text("${item.entry.name} (${item.books.size})")
                }
            )
        }
    }
