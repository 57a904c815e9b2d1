/*
 * Draws one row of the source picker from an index into the given entries. The row shows an
 * avatar, the entry name and a group line. A check mark is added when that entry is the current
 * selection. Tapping anywhere on the row passes the entry to the pick callback.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wang.ssts.plugin.SourceEntry

internal class SourcePickerItemContent(
    private val items: List<SourceEntry>,
    private val onPick: (SourceEntry) -> Unit,
    private val current: SourceEntry?
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int
    ) {
        val entry = items[i]
        Row(
            modifier = Modifier.fillMaxWidth().clickable { onPick(entry) }.padding(
                horizontal = 20.dp,
                vertical = 12.dp
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SourceAvatar(entry.name)
            Spacer(modifier = Modifier.width(12.dp))
            // The weight lets the text column take the width left over, which pushes the check
            // icon to the row's end.
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(entry.name, style = MaterialTheme.typography.bodyLarge)
                // The entry's own group is shown unless it is empty; in that case the group of its
                // source is shown instead.
                Text(
                    text = entry.group.ifEmpty { entry.source.group },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The check uses reference identity, so an equal but separate entry gets no check. A
            // null current entry never matches.
            if (entry === current) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
