/*
 * Shows a dialog for importing a plugin from a direct zip URL, with all of its state held in the
 * caller's MutableState holders. url backs the text field, and showDialog controls whether the
 * dialog is shown. busy and failure are passed on to importPlugin, together with a block that
 * imports from url and builds the result message. The import runs in this composable's coroutine
 * scope.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.wang.ssts.plugin.Plugins

/**
 * 从 URL 添加：输入以 http 开头的插件直链后导入。
 */
@Composable
internal fun UrlDialog(
    url: MutableState<String>,
    showDialog: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    // Coroutines launched here are tied to this composable and are cancelled if it leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Typing writes url, which recomposes the dialog, so current and canImport always match the
    // text as it is now.
    val current = url.value
    // This only checks the prefix, so both http and https pass; empty or other text keeps the
    // import button disabled.
    val canImport = current.startsWith("http")
    // Tapping outside the dialog and the cancel button both only hide it: nothing here clears url,
    // so the typed text stays in the caller's state.
    AlertDialog(
        onDismissRequest = { showDialog.value = false },
        title = { Text("从 URL 添加") },
        text = {
            OutlinedTextField(
                value = current,
                onValueChange = { url.value = it },
                label = { Text("插件 zip 包直链 URL") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                maxLines = 3,
            )
        },
        confirmButton = {
            TextButton(
                onClick = remember(scope) {
                    {
                        // The dialog is dismissed before the import is launched, so it is already
                        // gone while the import runs.
                        showDialog.value = false
                        // The handler is remembered per scope only, so it must not capture
                        // current, which would go stale as the user types.
                        importPlugin(
                            scope, busy, failure,
                        ) {
                            // 在执行时读取输入框的当前内容
                            val name = Plugins.importFromUrl(url.value)
                            // The message uses the name of the plugin that importFromUrl returns, not
                            // the URL.
                            PluginImportResult("已导入插件「$name」")
                        }
                    }
                },
                enabled = canImport,
            ) { Text("导入") }
        },
        dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text("取消") } },
    )
}
