/*
 * Shows a confirmation dialog whenever the shared deleting state holds a plugin, and removes that
 * plugin asynchronously once confirmed. Every button and dismissal resets the state to null, and
 * that reset is what hides the dialog.
 */
package com.wang.ssts.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import com.wang.ssts.plugin.LoadedPlugin
import com.wang.ssts.plugin.Plugins
import kotlinx.coroutines.launch

/** 删除插件前的确认对话框。 */
@Composable
internal fun DeletePluginDialog(deleting: MutableState<LoadedPlugin?>) {
    // The scope belongs to this composable, which stays composed while the dialog is hidden, so
    // clearing the state just before launching does not cancel the delete.
    val scope = rememberCoroutineScope()
    // Read once so the confirm lambda keeps this plugin after the state has been cleared.
    val plugin = deleting.value
    if (plugin != null) {
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("删除 JS 插件") },
            text = { Text("确定删除插件「${plugin.engine.name}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    scope.launch { Plugins.delete(plugin) }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } },
        )
    }
}
