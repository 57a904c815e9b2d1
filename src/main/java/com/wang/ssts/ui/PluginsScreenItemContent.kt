/*
 * Adds one row per loaded plugin to a lazy list, showing its name with an optional version, a
 * subtitle of author and source count, and a delete button. Pressing delete only writes the plugin
 * into the shared state; the confirmation dialog reads that state and performs the removal.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wang.ssts.plugin.LoadedPlugin

/** 已安装插件的列表项：名称、版本、作者与源数量，以及删除按钮。 */
internal fun LazyListScope.pluginItems(
    plugins: List<LoadedPlugin>,
    deletingState: MutableState<LoadedPlugin?>,
) {
    // Rows are keyed by the plugin directory path, so paths must be unique, since a lazy list
    // rejects duplicate keys.
    items(plugins, key = { it.engine.dir.path }) { plugin ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description.
            Icon(Icons.Rounded.Extension, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column all remaining width, which keeps the delete button at
            // the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val engine = plugin.engine
                // An empty version adds nothing; name "abc" with version "1.2" shows "abc  v1.2".
                Text(engine.name + if (engine.version.isEmpty()) "" else "  v${engine.version}", style = MaterialTheme.typography.bodyLarge)
                // A blank author is dropped: author "" with 3 entries gives "3 个源", while author
                // "abc" gives "abc · 3 个源".
                val sub = listOf(engine.author, "${plugin.entries.size} 个源").filter { it.isNotBlank() }.joinToString(" · ")
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // The click lambda is remembered per plugin, so it stays the same across
            // recompositions until the plugin instance changes.
            IconButton(onClick = remember(plugin) { { deletingState.value = plugin } }, content = { Icon(Icons.Rounded.DeleteOutline, "删除") })
        }
    }
}
