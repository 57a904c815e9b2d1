/*
 * Builds the app's root screen: a scaffold with five bottom tabs and a mini player above the
 * navigation bar, then full-screen pages from Nav.stack, the sliding player screen, the update and
 * notice dialogs and a snackbar host, stacked in that drawing order. Navigation state lives in Nav
 * (tab, stack, playerOpen) and is read directly, so changing it recomposes this tree. Messages
 * from Toasts.flow become snackbars. The dialogs appear while Updater.available or Notices.current
 * is non-null, and they close by setting those fields back to null.
 */
package com.wang.ssts.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.LibraryBooks
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.wang.ssts.core.Notices
import com.wang.ssts.core.Settings
import com.wang.ssts.core.Toasts
import com.wang.ssts.core.Updater
import com.wang.ssts.player.Player
import kotlinx.coroutines.launch

/**
 * The list index is the tab number held in Nav.tab and matched by the when below, so reordering
 * entries requires reordering those branches too.
 */
private val tabs = listOf(
    "书架" to Icons.AutoMirrored.Rounded.LibraryBooks,
    "发现" to Icons.Rounded.Explore,
    "搜索" to Icons.Rounded.Search,
    "插件" to Icons.Rounded.Extension,
    "设置" to Icons.Rounded.Settings,
)

@Composable
fun AppRoot() {
    val snackbar = remember { SnackbarHostState() }
    // Each message is shown in its own child coroutine because showSnackbar suspends until the
    // snackbar is gone; collecting inline would stall the flow, while SnackbarHostState queues the
    // launched calls.
    LaunchedEffect(Unit) { Toasts.flow.collect { launch { snackbar.showSnackbar(it) } } }
    // 返回键(双击退出)的窗口判定时间。
    val activity = LocalContext.current as? Activity
    // A one-element array works as a mutable holder that survives recomposition without triggering
    // it; starting at 0 makes the first press always fall outside the two-second window.
    val lastBack = remember { longArrayOf(0L) }
    // 系统返回键优先收起最上层页面；确认退出选项只影响这里。
    val handleSystemBack = Nav.playerOpen || Nav.stack.isNotEmpty() || Settings.confirmExit
    // When disabled (no player, empty stack, confirmExit off), back presses fall through to the
    // activity's default handling instead of the double-press check.
    BackHandler(enabled = handleSystemBack) {
        val now = System.currentTimeMillis()
        // Example: a press at t=10000 stores 10000 and shows the toast; a second press at 11500 is
        // 1500 < 2000 and finishes the activity, while one at 12500 is 2500, so it shows the toast
        // again and restarts the window.
        if (Nav.playerOpen || Nav.stack.isNotEmpty()) Nav.back()
        else if (now - lastBack[0] < 2000) activity?.finish()
        else { lastBack[0] = now; Toasts.show("再返回一次退出") }
    }

    // Children of this Box draw in order, so each later layer covers the earlier ones.
    Box(Modifier.fillMaxSize()) {
        val stateHolder = rememberSaveableStateHolder()
        Scaffold(
            bottomBar = {
                Column {
                    MiniPlayer()
                    NavigationBar {
                        // labelVisibility 0 always shows labels, 1 shows only the selected tab's
                        // label, and any other value passes null so no label is composed.
                        tabs.forEachIndexed { i, (title, icon) ->
                            NavigationBarItem(selected = Nav.tab == i, onClick = { Nav.switchTab(i) },
                                icon = { Icon(icon, null) }, label = if (Settings.labelVisibility in 0..1) { { Text(title) } } else null,
                                alwaysShowLabel = Settings.labelVisibility == 0 || (Settings.labelVisibility == 1 && Nav.tab == i))
                        }
                    }
                }
            },
        ) { padding ->
            // 每个标签按 rememberSaveableStateHolder 保存 remember/rememberSaveable 状态,
            // 切来回不丢失列表缓存和滚动位置。
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Keyed by the tab index, so each tab's saved state is restored when that index is
                // selected again.
                stateHolder.SaveableStateProvider(Nav.tab) {
                    when (Nav.tab) {
                        0 -> LibraryScreen()
                        1 -> DiscoverScreen()
                        2 -> SearchScreen()
                        3 -> PluginScreen()
                        else -> SettingsScreen()
                    }
                }
            }
        }

        // 覆盖式页面统一走 Nav.stack 返回栈；多层入口可逐级返回。
        Nav.stack.forEach { page -> key(page) {
            // The opaque background surface hides the tabs and lower pages; key(page) ties each
            // page's composition state to its page object as the stack changes.
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                when (page) {
                    is DetailScreen -> BookDetailScreen(page.state)
                    is WebScreen -> WebPageScreen(page)
                    // LogScreen is matched by equality, while the other two pages are matched by
                    // type and carry their own data.
                    LogScreen -> LogPageScreen()
                }
            }
        } }

        // 播放器界面从底部滑入覆盖，动画过渡
        AnimatedVisibility(Nav.playerOpen,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()) { PlayerScreen() }

        UpdateDialog()
        NoticeDialog()

        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 150.dp))
    }
}

/** 各页底部的迷你播放器：封面/标题/播放暂停/下一章 + 全宽细进度条。 */
@Composable
fun MiniPlayer(withNavigationBarPadding: Boolean = false) {
    // With no book loaded nothing is composed, so the bottom bar holds only the navigation bar.
    val book = Player.book ?: return
    Surface(
        Modifier.clickable { Nav.playerOpen = true },
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        // Navigation-bar insets are only added on request; in AppRoot the NavigationBar sits below
        // this, so the default is false.
        Column(if (withNavigationBarPadding) Modifier.navigationBarsPadding() else Modifier) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Cover(book.coverUrl, book.title, book.sourceId, Modifier.size(42.dp), 8.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // An empty episode title falls back to the book title.
                    Text(Player.episodeTitle.ifEmpty { book.title }, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    // The second line shows, in priority order, the error in the error colour, a
                    // live-radio label, or the book title.
                    Text(Player.error ?: if (Player.isLive) "电台直播" else book.title,
                        color = if (Player.error != null) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
                }
                IconButton({ Player.toggle() }) { Icon(if (Player.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null) }
                // The next-chapter button is omitted for live streams.
                if (!Player.isLive) IconButton({ Player.next() }) { Icon(Icons.Rounded.SkipNext, null) }
            }
            val total = Player.durationMs
            // The lambda is read each time progress is drawn. Example: position 30000 of 120000 ms
            // gives 0.25; a total of 0 or less gives 0, avoiding division by zero; a position past
            // the end is clamped to 1.
            LinearProgressIndicator(
                { if (total > 0) (Player.positionMs.toFloat() / total).coerceIn(0f, 1f) else 0f },
                Modifier.fillMaxWidth().height(2.dp), trackColor = MaterialTheme.colorScheme.surfaceVariant,
                gapSize = 0.dp, drawStopIndicator = {})
        }
    }
}

@Composable
private fun NoticeDialog() {
    // The dialog exists only while Notices.current is set; close() clears it, which removes the
    // dialog on the next recomposition.
    val notice = Notices.current ?: return
    fun close() { Notices.current = null }
    val context = LocalContext.current
    // For a non-dismissible notice, back presses, outside taps and onDismissRequest are all
    // ignored, so only a button can close it.
    AlertDialog(
        onDismissRequest = { if (notice.dismissible) close() },
        title = { if (notice.title.isNotEmpty()) Text(notice.title) },
        text = { Text(notice.message, Modifier.verticalScroll(rememberScrollState())) },
        properties = DialogProperties(dismissOnBackPress = notice.dismissible, dismissOnClickOutside = notice.dismissible),
        confirmButton = {
            if (notice.buttonText.isNotEmpty()) TextButton({
                // Failures such as no app being able to handle the URL are caught and reported as
                // a toast; FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(notice.buttonUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { Toasts.show("无法打开：${notice.buttonUrl}") }
                // Runs whether or not the link opened, so the notice closes either way.
                close()
            }) { Text(notice.buttonText) }
            else TextButton({ close() }) { Text("知道了") }
        },
        dismissButton = {
            if (notice.buttonText.isNotEmpty() && notice.dismissible) TextButton({ close() }) { Text("关闭") }
        },
    )
}

/** 启动检查发现新版本时的全局提示。 */
@Composable
private fun UpdateDialog() {
    // For a forced update every dismissal route is disabled and there is no later button, so the
    // dialog can only be left by opening the download.
    val update = Updater.available ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!update.forceUpdate) Updater.available = null },
        title = { Text("发现新版本 ${update.versionName}") },
        text = {
            val message = update.message.ifBlank { "有新版本可以更新。" }
            Text(
                buildString {
                    append(message)
                    if (update.forceUpdate) append("\n\n这个版本需要更新后才能继续使用。")
                },
            )
        },
        properties = DialogProperties(
            dismissOnBackPress = !update.forceUpdate,
            dismissOnClickOutside = !update.forceUpdate,
        ),
        confirmButton = {
            TextButton({
                runCatching {
                    context.startActivity(Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(update.downloadUrl),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure {
                    Toasts.show("无法打开下载地址：${update.downloadUrl}")
                }
                // A forced update keeps Updater.available set, so the dialog is still shown when
                // the user returns to the app.
                if (!update.forceUpdate) Updater.available = null
            }) { Text("立即更新") }
        },
        dismissButton = {
            if (!update.forceUpdate) TextButton({ Updater.available = null }) { Text("以后再说") }
        },
    )
}
