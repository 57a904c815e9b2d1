package com.wang.ssts.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wang.ssts.core.Settings
import com.wang.ssts.core.Toasts
import com.wang.ssts.plugin.Plugins
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 自定义电台列表在 sourcePrefs 里的键（Plugins.hasCustomStations 读的也是它）。 */
private const val STATIONS_KEY = "${Plugins.RADIO_CUSTOM_ID}.stations"

/** 读不出来按没有自定义电台处理。 */
private fun loadStations(): List<Station> = runCatching {
    val arr = JSONArray(Settings.sourcePrefs[STATIONS_KEY] ?: "[]")
    (0 until arr.length()).map { arr.getJSONObject(it) }
        .map { Station(it.optString("name"), it.optString("url"), it.optString("icon")) }
}.getOrDefault(emptyList())

/** 电台开关，以及自定义电台的增、改、删。 */
@Composable
fun RadioRows() {
    val context = LocalContext.current
    SwitchRow(
        title = "电台",
        subtitle = "在“发现”里收听网络电台",
        checked = Settings.radioEnabled,
        onChange = { Plugins.setRadioEnabled(it) },
    )
    // 电台关着时自定义电台也不显示
    if (!Settings.radioEnabled) return

    var stations by remember { mutableStateOf(loadStations()) }
    // 正在编辑的下标；-1 表示新加一个
    var editing by remember { mutableStateOf<Int?>(null) }
    var toDelete by remember { mutableStateOf<Int?>(null) }

    // 存成 JSON 数组，删掉不再用的图标，再让内置的自定义电台源重新列出（发现正浏览它时也重新载入）
    fun save(list: List<Station>) {
        stations = list
        Settings.sourcePrefs[STATIONS_KEY] = JSONArray(
            list.map { JSONObject().put("name", it.name).put("url", it.url).put("icon", it.icon) },
        ).toString()
        Settings.save()
        StationIcons.cleanup(context, list.map { it.icon })
        Plugins.refreshRadio()
        if (DiscoverState.source?.id == Plugins.RADIO_CUSTOM_ID) DiscoverState.refreshSource()
    }

    stations.forEachIndexed { i, station ->
        Row(
            Modifier.fillMaxWidth().clickable { editing = i }
                .padding(start = 16.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(station.icon, station.name, Plugins.RADIO_CUSTOM_ID, Modifier.size(40.dp), 8.dp)
            Spacer(Modifier.width(12.dp))
            RowText(station.name, station.url, Modifier.weight(1f))
            IconButton({ toDelete = i }) { Icon(Icons.Rounded.Delete, "删除电台") }
        }
    }
    Row(
        Modifier.fillMaxWidth().clickable { editing = -1 }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Add, null, tint = MaterialTheme.colorScheme.primary)
        Text("添加自定义电台", Modifier.padding(start = 12.dp), color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge)
    }

    editing?.let { i ->
        StationDialog(stations.getOrNull(i), { editing = null }) { station ->
            save(if (i in stations.indices) stations.toMutableList().also { it[i] = station } else stations + station)
            editing = null
        }
    }
    toDelete?.let { i ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            title = { Text("删除电台") },
            text = { Text("删除“${stations.getOrNull(i)?.name.orEmpty()}”？") },
            confirmButton = {
                TextButton(onClick = {
                    save(stations.filterIndexed { j, _ -> j != i })
                    toDelete = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("取消") } },
        )
    }
}

/** 编辑一个电台：名称、直播流地址、图标（系统选图，压成小 png 存下）。[station] 为 null 时是新加。 */
@Composable
private fun StationDialog(station: Station?, onDismiss: () -> Unit, onConfirm: (Station) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(station?.name.orEmpty()) }
    var url by remember { mutableStateOf(station?.url.orEmpty()) }
    var icon by remember { mutableStateOf(station?.icon.orEmpty()) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            val saved = io { StationIcons.save(context, uri) }
            if (saved != null) icon = saved else Toasts.show("图片读取失败")
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (station == null) "添加电台" else "编辑电台") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text("名称") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = url, onValueChange = { url = it },
                    label = { Text("直播流地址") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    Modifier.fillMaxWidth().clickable { pick.launch("image/*") }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Cover(icon, name, Plugins.RADIO_CUSTOM_ID, Modifier.size(48.dp), 8.dp)
                    Text(
                        if (icon.isEmpty()) "选择图标（可不选）" else "更换图标",
                        Modifier.padding(start = 12.dp),
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(Station(name.trim(), url.trim(), icon)) },
                enabled = name.isNotBlank() && url.isNotBlank(),
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
