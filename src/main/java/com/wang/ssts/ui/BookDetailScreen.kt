package com.wang.ssts.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.wang.ssts.core.BookRecord
import com.wang.ssts.core.DownloadStatus
import com.wang.ssts.core.Downloads
import com.wang.ssts.core.Episode
import com.wang.ssts.core.Library
import com.wang.ssts.core.Toasts
import com.wang.ssts.player.Player
import com.wang.ssts.plugin.Plugins

/** 书籍详情页：封面信息、播放/继续、章节列表（筛选、倒序、逐集下载）。 */
@Composable
fun BookDetailScreen(state: DetailState) {
    val record = state.record
    var menu by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ Nav.back() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
            Text(
                record.title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            IconButton({ state.toggleFavorite() }) {
                Icon(
                    if (record.isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    if (record.isFavorite) "移出书架" else "加入书架",
                    tint = if (record.isFavorite) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                )
            }
            Box {
                IconButton({ menu = true }) { Icon(Icons.Rounded.MoreVert, "更多") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(text = { Text("下载全部章节") }, onClick = {
                        menu = false
                        val added = Downloads.enqueue(record, state.all, state.all)
                        // The local source already says why it added nothing.
                        if (added > 0) Toasts.show("已加入下载：$added 集")
                        else if (record.sourceId != Plugins.LOCAL_SOURCE_ID) Toasts.show("没有需要下载的章节")
                    })
                    DropdownMenuItem(
                        text = { Text(if (record.reversed) "正序排列" else "倒序排列") },
                        onClick = { menu = false; state.toggleReverse() },
                    )
                    DropdownMenuItem(text = { Text("搜索其他来源") }, onClick = { menu = false; state.searchOtherSources() })
                    DropdownMenuItem(text = { Text("跳过片头片尾") }, onClick = { menu = false; showSettings = true })
                }
            }
        }
        if (state.loading || state.loadingRest) LinearProgressIndicator(Modifier.fillMaxWidth())

        val filter = state.filter.trim()
        val shown = if (filter.isEmpty()) state.all else state.all.filter { it.title.contains(filter, ignoreCase = true) }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
            item(key = "header") { DetailHeader(state) }
            state.error?.let { error ->
                item(key = "error") {
                    Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton({ state.load() }) { Text("重试") }
                    }
                }
            }
            if (state.all.isNotEmpty()) {
                item(key = "episodes-title") {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                        Text(
                            "共 ${state.all.size} 集" + if (state.loadingRest) " · 正在加载其余章节…" else "",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        OutlinedTextField(
                            state.filter, { state.filter = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
                            label = { Text("筛选章节") }, singleLine = true,
                        )
                    }
                }
            }
            items(shown) { EpisodeRow(state, it) }
        }
    }
    if (showSettings) BookSettingsDialog(record) { showSettings = false }
}

@Composable
private fun DetailHeader(state: DetailState) {
    val record = state.record
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row {
            Cover(record.coverUrl, record.title, record.sourceId, Modifier.width(100.dp).height(133.dp), 10.dp)
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(
                    record.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
                listOf(record.author, record.artist, record.status).filter { it.isNotBlank() }.forEach {
                    Text(
                        it, Modifier.padding(top = 4.dp), style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                Text(
                    state.getSourceName(), Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // 简介默认 4 行，点一下展开/收起。
        if (record.intro.isNotBlank()) {
            Text(
                record.intro, Modifier.padding(top = 10.dp).clickable { expanded = !expanded },
                style = MaterialTheme.typography.bodySmall,
                maxLines = if (expanded) Int.MAX_VALUE else 4, overflow = TextOverflow.Ellipsis,
            )
        }
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            val playing = Player.book === record && Player.audible
            Button({ state.playOrResume() }, enabled = state.all.isNotEmpty()) {
                Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null)
                Text(if (playing) "暂停" else if (record.episodeTitle.isNotEmpty()) "继续播放" else "开始播放")
            }
            Text(
                record.progressText, Modifier.weight(1f).padding(start = 12.dp),
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// 一集：点了播放，上次听到的那集高亮，右边是下载按钮（直播没有）。
@Composable
private fun EpisodeRow(state: DetailState, episode: Episode) {
    val current = episode.url == state.record.episodeUrl
    Row(
        Modifier.fillMaxWidth().clickable { state.playEpisode(episode) }.padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            episode.title, Modifier.weight(1f).padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        if (!episode.live) EpisodeDownloadButton(state, episode)
    }
}

// 没下载时点了就下；否则点开菜单：失败的可重试，都可以删除/取消。
@Composable
private fun EpisodeDownloadButton(state: DetailState, episode: Episode) {
    val item = Downloads.find(state.record, episode)
    var menu by remember { mutableStateOf(false) }
    Box {
        IconButton({
            if (item == null) {
                Downloads.enqueue(state.record, listOf(episode), state.all)
            } else {
                menu = true
            }
        }) {
            if (item == null) Icon(Icons.Rounded.Download, "下载") else when (item.status) {
                DownloadStatus.Queued -> Icon(Icons.Rounded.Schedule, "排队中")
                // Progress is -1 when the length is unknown.
                DownloadStatus.Downloading -> if (item.progress < 0f) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    CircularProgressIndicator({ item.progress }, Modifier.size(20.dp), strokeWidth = 2.dp)
                }
                DownloadStatus.Done -> Icon(Icons.Rounded.DownloadDone, "已下载", tint = MaterialTheme.colorScheme.primary)
                DownloadStatus.Failed -> Icon(Icons.Rounded.ErrorOutline, "下载失败", tint = MaterialTheme.colorScheme.error)
            }
        }
        if (item != null) {
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                if (item.status == DownloadStatus.Failed) {
                    DropdownMenuItem(text = { Text(item.error ?: "下载失败") }, onClick = {}, enabled = false)
                    DropdownMenuItem(text = { Text("重试") }, onClick = { menu = false; Downloads.retry(item) })
                }
                DropdownMenuItem(
                    text = {
                        Text(
                            when (item.status) {
                                DownloadStatus.Done -> "删除下载"
                                DownloadStatus.Failed -> "删除"
                                else -> "取消下载"
                            },
                        )
                    },
                    onClick = { menu = false; Downloads.remove(item) },
                )
            }
        }
    }
}

/** 本书的片头、片尾跳过秒数，保存到书架数据。 */
@Composable
fun BookSettingsDialog(record: BookRecord, onDismiss: () -> Unit) {
    var intro by remember { mutableStateOf(record.skipIntro.toString()) }
    var outro by remember { mutableStateOf(record.skipOutro.toString()) }
    val numbers = KeyboardOptions(keyboardType = KeyboardType.Number)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("跳过片头片尾") },
        text = {
            Column {
                OutlinedTextField(
                    intro, { intro = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth(),
                    label = { Text("片头（秒）") }, singleLine = true, keyboardOptions = numbers,
                )
                OutlinedTextField(
                    outro, { outro = it.filter(Char::isDigit).take(4) }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("片尾（秒）") }, singleLine = true, keyboardOptions = numbers,
                )
                Text(
                    "只对这本书生效：每集从片头之后开始，剩下片尾秒数时直接播下一集。",
                    Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton({
                record.skipIntro = intro.toIntOrNull() ?: 0
                record.skipOutro = outro.toIntOrNull() ?: 0
                Library.save()
                onDismiss()
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}
