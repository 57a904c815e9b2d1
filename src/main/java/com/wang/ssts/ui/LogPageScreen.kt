package com.wang.ssts.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.wang.ssts.core.AppLog

/** 运行日志：AppLog 的每一行，最新的在最下面。 */
@Composable
fun LogPageScreen() {
    val lines = AppLog.lines
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        PageBar("运行日志")
        if (lines.isEmpty()) {
            EmptyState(Icons.Rounded.Info, "还没有日志", "插件加载、搜索和播放的情况会记在这里。")
            return@Column
        }
        val listState = rememberLazyListState()
        // 打开时和有新行时都滚到最新一行
        LaunchedEffect(lines.size) { listState.scrollToItem(lines.size - 1) }
        LazyColumn(state = listState, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            items(lines) { line ->
                Text(
                    line,
                    Modifier.padding(vertical = 2.dp),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}
