/*
 * Tracks one episode download. Status, progress and error are Compose state, so the UI recomposes
 * when they change, while path, size and job are plain fields.
 */
package com.wang.ssts.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/** 单集下载任务。状态用 Compose 可观察字段。 */
class DownloadItem(
    val sourceId: String,
    val bookUrl: String,
    val episodeUrl: String,
    val episodeTitle: String,
) {
    var status: DownloadStatus by mutableStateOf(DownloadStatus.Queued)
    var progress: Float by mutableFloatStateOf(0f)
    var error: String? by mutableStateOf(null)
    var path: String = ""        // 下载产物路径
    var size: Long = 0
    /**
     * Handle to the coroutine running this download; null when no job is attached.
     */
    internal var job: Job? = null
    /** 书的唯一键：sourceId+bookUrl */
    val bookKey get() = BookRecord.makeKey(sourceId, bookUrl)
    /** 任务唯一键 */
    val key get() = Downloads.key(sourceId, bookUrl, episodeUrl)
}
