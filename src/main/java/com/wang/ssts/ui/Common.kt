package com.wang.ssts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.wang.ssts.SstsApp
import com.wang.ssts.core.Book
import com.wang.ssts.plugin.Plugins

/**
 * 封面：走应用的 Coil ImageLoader，带上源 id 让拦截器补插件的封面请求头 / coverLink；
 * 没有图或加载失败时显示书名首字。
 */
@Composable
fun Cover(url: String, title: String, sourceId: String, modifier: Modifier = Modifier, radius: Dp = 8.dp) {
    Box(modifier.clip(RoundedCornerShape(radius))) {
        if (url.isBlank()) {
            CoverPlaceholder(title)
        } else {
            val context = LocalContext.current
            val request = remember(url, sourceId) {
                ImageRequest.Builder(context).data(url)
                    .addHeader(SstsApp.COVER_SOURCE_HEADER, sourceId)
                    .build()
            }
            SubcomposeAsyncImage(
                model = request, contentDescription = title, modifier = Modifier.fillMaxSize(),
                loading = { CoverPlaceholder(title) },
                error = { CoverPlaceholder(title) },
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun CoverPlaceholder(title: String) {
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.secondaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title.trim().take(1),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** 空状态：居中的图标、标题、说明，可带一个按钮。 */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    message: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
        Text(
            message, Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        if (actionText != null && onAction != null) {
            FilledTonalButton(onAction, Modifier.padding(top = 16.dp)) { Text(actionText) }
        }
    }
}

/** 只有内置电台时的一行提示，带一个去导入的按钮。 */
@Composable
fun ImportHint(text: String, onClick: () -> Unit) {
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.Info, null, Modifier.size(18.dp))
            Text(
                "现在只有内置电台，导入插件后有更多听书源。",
                Modifier.weight(1f).padding(start = 8.dp),
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick) { Text(text) }
        }
    }
}

// 作者和演播者，去掉空的和重复的。
private fun byline(book: Book) =
    listOf(book.author, book.artist).filter { it.isNotBlank() }.distinct().joinToString(" · ")

/** 列表里的一本书：封面、书名、作者/演播，按需带来源名。 */
@Composable
fun BookRow(book: Book, showSource: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Cover(book.coverUrl, book.title, book.sourceId, Modifier.width(54.dp).height(72.dp), 8.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(book.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val by = byline(book)
            if (by.isNotEmpty()) {
                Text(
                    by, Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            if (showSource) {
                Text(
                    Plugins.find(book.sourceId)?.name ?: "未知来源", Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, maxLines = 1,
                )
            }
        }
    }
}

/** 网格里的一本书：3:4 封面，下面书名和作者/演播。 */
@Composable
fun BookCard(book: Book, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)) {
        Cover(book.coverUrl, book.title, book.sourceId, Modifier.fillMaxWidth().aspectRatio(0.75f), 10.dp)
        Text(
            book.title, Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        Text(
            byline(book), style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
