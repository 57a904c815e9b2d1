package com.wang.ssts.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wang.ssts.core.LocalFiles
import com.wang.ssts.core.Settings
import com.wang.ssts.plugin.Plugins

/** 本地文件：用系统的文件夹选择器选一个文件夹，留住读权限，交给内置的本地源浏览。 */
@Composable
fun LocalFilesRow() {
    val context = LocalContext.current
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // 持久化读权限，重启后仍能访问；拿不到时本地源列目录会提示重新选择
        runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        Plugins.setLocalFolder(uri.toString())
    }
    val folder = Settings.localFolderUri
    Row(
        Modifier.fillMaxWidth().clickable { pick.launch(null) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(
            "本地文件",
            if (folder.isEmpty()) "选一个放有声书的文件夹，就能在“发现”里浏览和播放"
            else "已选：${LocalFiles.displayName(folder)}",
            Modifier.weight(1f).padding(end = 12.dp),
        )
        Text(
            if (folder.isEmpty()) "选择" else "更换",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
