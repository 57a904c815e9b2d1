/*
 * Keeps offline copies of audio episodes. enqueue turns chosen episodes into download items, start
 * runs each item in a coroutine with at most two holding the semaphore at once, and download
 * streams the plugin's URL into a .part file and then renames it. Status, progress and paths live
 * in the observable items and books maps, and donePaths mirrors finished paths for uriFor. save
 * writes state changes to a JSON index that init reads back, so init must run before any call that
 * touches app, dir or indexFile.
 */
package com.wang.ssts.core

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.mutableStateMapOf
import com.wang.ssts.player.DownloadService
import com.wang.ssts.plugin.Plugins
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.Request

/**
 * 离线缓存：把音频下载到本地，下完即可离线播放。
 */
object Downloads {
    /**
     * These are set only by init, and lateinit makes any earlier use throw.
     */
    private lateinit var app: Context
    private lateinit var dir: File
    private lateinit var indexFile: File
    /**
     * MainScope runs the download coroutines on the main dispatcher, so item state changes happen
     * there; start moves only the transfer itself to IO.
     */
    private val scope = MainScope()

    /** 同时下载的集数上限 */
    private val gate = Semaphore(2)

    /** 下载任务，按集 */
    val items = mutableStateMapOf<String, DownloadItem>()

    /** 有下载任务的书 */
    val books = mutableStateMapOf<String, DownloadBook>()

    /**
     * Holds finished paths by key, copied from items into a ConcurrentHashMap so uriFor can read
     * them from any thread.
     */
    private val donePaths = ConcurrentHashMap<String, String>()

    /**
     * For example, source "s1", book "b" and episode "e" give "s1|b|e", so the same triple always
     * names the same task.
     */
    fun key(sourceId: String, bookUrl: String, episodeUrl: String) =
        "$sourceId|$bookUrl|$episodeUrl"

    fun init(context: Context) {
        app = context.applicationContext
        // 优先放外部存储，拿不到退到内部
        dir = (context.getExternalFilesDir("downloads")
            ?: File(context.filesDir, "downloads")).apply { mkdirs() }
        indexFile = File(context.filesDir, "downloads.json")
        // If the index is absent or can't be parsed, both maps stay empty, but dir and indexFile
        // are already set, so later saves still work.
        val root = runCatching { JSONObject(indexFile.readText()) }.getOrNull() ?: return
        val bookArr = root.optJSONArray("books")
        (0 until (bookArr?.length() ?: 0)).mapNotNull { bookArr?.optJSONObject(it) }.forEach {
            val b = DownloadBook(
                sourceId = it.str("sourceId"), bookUrl = it.str("bookUrl"),
                title = it.str("title"), coverUrl = it.str("coverUrl"),
                author = it.str("author"), artist = it.str("artist"),
            )
            books[b.key] = b
        }
        // Finished entries are read before pending ones, so putIfAbsent below keeps the finished
        // copy when both lists name one key.
        val arr = root.optJSONArray("items")
        (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.forEach {
            val item = DownloadItem(it.str("sourceId"), it.str("bookUrl"), it.str("episodeUrl"), it.str("episodeTitle"))
            item.path = it.str("path")
            item.size = it.optLong("size")
            item.status = DownloadStatus.Done
            item.progress = 1f
            if (exists(item.path)) {        // 文件还在才算有效
                items[item.key] = item
                donePaths[item.key] = item.path
            }
        }
        // 没下完的集：恢复成排队状态
        val pendArr = root.optJSONArray("pending")
        (0 until (pendArr?.length() ?: 0)).mapNotNull { pendArr?.optJSONObject(it) }.forEach {
            // Pending entries store no path, size or status, so they start from DownloadItem's
            // defaults and wait for resumePending.
            val item = DownloadItem(it.str("sourceId"), it.str("bookUrl"), it.str("episodeUrl"), it.str("episodeTitle"))
            items.putIfAbsent(item.key, item)   // 已完成的同名项优先
        }
        // 一集都没剩下的书去掉
        books.keys.filter { k -> items.values.none { it.bookKey == k } }.forEach { books.remove(it) }
    }

    /**
     * Failed items match neither filter and are never written, so they are gone after a restart.
     */
    private fun save() {
        // 已完成的和没下完的分开写盘；没下完的不带进度
        val obj = JSONObject().put("books", JSONArray(books.values.map {
            JSONObject().put("sourceId", it.sourceId).put("bookUrl", it.bookUrl)
                .put("title", it.title).put("coverUrl", it.coverUrl).put("author", it.author).put("artist", it.artist)
        }))
        val arr = JSONArray(items.values.filter { it.status == DownloadStatus.Done }.map {
            JSONObject().put("sourceId", it.sourceId).put("bookUrl", it.bookUrl)
                .put("episodeUrl", it.episodeUrl).put("episodeTitle", it.episodeTitle)
                .put("path", it.path).put("size", it.size)
        })
        obj.put("items", arr)
        val pend = JSONArray(items.values.filter { it.status == DownloadStatus.Queued || it.status == DownloadStatus.Downloading }.map {
            JSONObject().put("sourceId", it.sourceId).put("bookUrl", it.bookUrl)
                .put("episodeUrl", it.episodeUrl).put("episodeTitle", it.episodeTitle)
        })
        obj.put("pending", pend)
        writeAtomically(indexFile, obj.toString())
    }

    /** 把排队中但还没启动的任务跑起来 */
    fun resumePending() {
        // The job == null check skips items that already have a coroutine, so calling this twice
        // starts no duplicates.
        items.values.filter { it.status == DownloadStatus.Queued && it.job == null }.forEach { start(it) }
    }

    // ---- 送达播放 ----

    fun find(record: BookRecord, episode: Episode): DownloadItem? = items[key(record.sourceId, record.bookUrl, episode.url)]

    /** 已下完的本地文件 Uri；没下就 null（调用方退回走网络） */
    fun uriFor(sourceId: String, bookUrl: String, episodeUrl: String): String? {
        // It reads donePaths rather than items, so only finished downloads give a Uri.
        val path = donePaths[key(sourceId, bookUrl, episodeUrl)] ?: return null
        val f = File(path)
        // 文件不见了：返回 null，让调用方走网络
        return if (f.exists()) Uri.fromFile(f).toString() else null
    }

    private fun exists(path: String) = File(path).exists()

    /** 在磁盘线程上删除，不阻塞调用方 */
    private fun deleteFile(path: String) {
        // Items that never finished have an empty path and are skipped.
        if (path.isNotEmpty()) diskExecutor.execute { File(path).delete() }
    }

    // ---- 一览 ----

    fun activeCount(): Int = items.values.count { it.status == DownloadStatus.Queued || it.status == DownloadStatus.Downloading }
    fun itemsOf(bookKey: String): List<DownloadItem> = items.values.filter { it.bookKey == bookKey }
    fun totalSize(): Long = items.values.filter { it.status == DownloadStatus.Done }.sumOf { it.size }

    /** 文件大小的可读写法 */
    fun formatSize(bytes: Long): String = when {
        // 1 shl 30 is 1,073,741,824 bytes. For example, 3,145,728 bytes falls to the MB branch as
        // "3.0 MB", and 500 bytes gives maxOf(1, 0), which is "1 KB".
        bytes >= 1 shl 30 -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
        bytes >= 1 shl 20 -> "%.1f MB".format(bytes / (1024.0 * 1024))
        else -> "${maxOf(1, bytes / 1024)} KB"
    }

    // ---- 入队 ----

    /** 把选好的集排进队列，直播集跳过；返回新加入的集数 */
    fun enqueue(record: BookRecord, episodes: List<Episode>, allEpisodes: List<Episode>): Int {
        // Local-source books are refused before any item is made, and 0 is returned.
        if (record.sourceId == Plugins.LOCAL_SOURCE_ID) {
            Toasts.show("\u672c\u5730\u6587\u4ef6\u672c\u6765\u5c31\u5728\u624b\u673a\u4e0a\uff0c\u4e0d\u9700\u8981\u4e0b\u8f7d")
            return 0
        }
        var added = 0
        episodes.forEach { ep ->
            if (ep.live) return@forEach
            val k = key(record.sourceId, record.bookUrl, ep.url)
            val old = items[k]
            // A task that is queued, running or done is left alone; only a Failed one is replaced
            // by a fresh item and started again.
            if (old != null && old.status != DownloadStatus.Failed) return@forEach
            val item = DownloadItem(record.sourceId, record.bookUrl, ep.url, ep.title)
            items[k] = item
            start(item); added++
        }
        // The book record, the full episode list and the index are written only when at least one
        // episode was added.
        if (added > 0) {
            books[record.key] = DownloadBook(record.sourceId, record.bookUrl, record.title, record.coverUrl, record.author, record.artist)
            Library.saveEpisodes(record.sourceId, record.bookUrl, allEpisodes)
            save()
        }
        return added
    }

    /** 单集启动下载协程；自动开始与手动重试都走这里 */
    private fun start(item: DownloadItem) {
        // The job is stored on the item so that remove can cancel it and resumePending can see it
        // has already started.
        item.job = scope.launch {
            try {
                // The coroutine waits here while two downloads hold permits, and the status
                // becomes Downloading only once a permit is held. Cancellation during this wait
                // skips the inner finally, so a permit that was never taken is never released.
                gate.acquire()
                try {
                    item.status = DownloadStatus.Downloading
                    // runInterruptible turns coroutine cancellation into a thread interrupt, which
                    // the read loop in download checks.
                    val (path, size) = withContext(Dispatchers.IO) { runInterruptible { download(item) } }
                    item.path = path; item.size = size; item.progress = 1f
                    item.status = DownloadStatus.Done
                    donePaths[item.key] = path
                    save()
                } finally {
                    gate.release()
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Throwable) {
                // Cancellation is rethrown above, so a removed task is never recorded as Failed;
                // any other error ends here with its message kept.
                item.status = DownloadStatus.Failed
                item.error = e.message ?: "下载失败"
                AppLog.i("下载失败 ${item.episodeTitle}：${item.error}")
                save()
            }
        }
        DownloadService.ensureRunning(app)
    }

    // ---- 下载本体 ----

    private fun download(item: DownloadItem): Pair<String, Long> {
        val source = Plugins.find(item.sourceId)?.source
            ?: throw IOException("找不到这本书的来源插件")
        // 插件返回媒体地址和请求头（带 X-Media-Type 即分段流媒体）
        val (url, headers) = source.audio(item.episodeUrl)
        // A segmented stream is recognised either by a .m3u8 path once the query is stripped, or
        // by an X-Media-Type header in any letter case.
        if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true) ||
            headers.keys.any { it.equals("X-Media-Type", ignoreCase = true) }
        ) {
            // 分段流媒体：先不支持
            throw IOException("这一集是分段的流媒体，暂时不支持下载")
        }
        if (!url.startsWith("http", ignoreCase = true)) throw IOException("这一集不是网络地址，不需要下载")
        // 请求头：插件给啥用啥；插件没给 UA 就补默认
        val request = Request.Builder().url(url).apply {
            // The default User-Agent is added only when the plugin sends none, so the plugin
            // headers applied next never clash with it.
            if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
                header("User-Agent", Http.userAgent(false))
            }
            headers.forEach { (k, v) -> header(k, v) }
        }
        // 后缀由地址决定，认不出就用 audio
        val ext = Regex("\\.(mp3|m4a|m4b|aac|flac|wav|ogg|opus|mp4|amr)$", RegexOption.IGNORE_CASE)
            .find(url.substringBefore('?'))?.groupValues?.get(1)?.lowercase() ?: "audio"
        // The extension above comes from the URL without its query, so ".../ep1.MP3?t=1" gives
        // "mp3" and ".../play?id=3" gives "audio". Each book gets a directory named by the MD5 hex
        // of its bookKey.
        val bookDir = File(dir, item.bookKey.encodeUtf8().md5().hex()).apply { mkdirs() }
        // The file name is the MD5 hex of the episode URL, so downloading the same episode again
        // targets the same name.
        val name = item.episodeUrl.encodeUtf8().md5().hex()
        val part = File(bookDir, "$name.part")
        // The finally below deletes the .part file on every exit; after a successful rename the
        // file is gone and the delete does nothing.
        try {
        val resp = Http.client.newCall(request.build()).execute()
        resp.use {
        if (!resp.isSuccessful) throw IOException("服务器返回 ${resp.code}")
        val body = resp.body ?: throw IOException("服务器没有返回内容")
        val total = body.contentLength()   // 未知长度时为 -1
        var downloaded = 0L
        var lastBeat = 0L
        body.byteStream().use { input ->
            FileOutputStream(part).use { output ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    if (Thread.currentThread().isInterrupted) throw InterruptedException()   // 协程取消时中断
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    downloaded += n
                    // 进度心跳：250ms 一拍就够；长度未知时报 -1
                    val t = System.currentTimeMillis()
                    // The first chunk always reports, because lastBeat starts at 0; after that at
                    // most one update goes out per 250 ms. For example, 250,000 of 1,000,000 bytes
                    // posts 0.25.
                    if (t - lastBeat > 250) {
                        val p = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else -1f
                        // The status check keeps a late post from overwriting the final progress
                        // once start has marked the item Done or Failed.
                        mainHandler.post { if (item.status == DownloadStatus.Downloading) item.progress = p }
                        lastBeat = t
                    }
                }
            }
        }
        // 连接中途断开时 byteStream 不抛，.part 却差一段：按"下载中断"走重试
        if (total > 0 && downloaded < total) throw IOException("下载中断了，请重试")
        // When the length is unknown (total is -1), no completeness check is possible, and any end
        // of stream counts as complete.
        val file = File(bookDir, "$name.$ext")
        // An older file with the same name is removed first, because renameTo can fail when the
        // target exists.
        file.delete()
        // 改名失败按失败处理，不把半截文件当成功
        if (!part.renameTo(file)) throw IOException("保存文件失败")
        // The size is the number of bytes actually written, not the Content-Length header.
        return Pair(file.path, downloaded)
        }
        } finally {
            // .part 无论成败都删
            part.delete()
        }
    }

    // ---- 删除与重试 ----

    fun remove(item: DownloadItem) {
        // Cancelling stops a running transfer, and its CancellationException skips the Failed
        // branch in start.
        item.job?.cancel()
        donePaths.remove(item.key)
        items.remove(item.key)
        deleteFile(item.path)
        // The book entry goes only when none of its episodes remain.
        if (items.values.none { it.bookKey == item.bookKey }) books.remove(item.bookKey)
        save()
    }

    fun removeBook(bookKey: String) {
        // Each episode gets the same steps as in remove, but the book is always dropped and the
        // index is written only once.
        itemsOf(bookKey).forEach { it.job?.cancel(); donePaths.remove(it.key); items.remove(it.key); deleteFile(it.path) }
        books.remove(bookKey)
        save()
    }

    fun retry(item: DownloadItem) {
        // Only Failed items restart; the same item object is reused, and start replaces its job.
        if (item.status != DownloadStatus.Failed) return
        item.error = null; item.progress = 0f; item.status = DownloadStatus.Queued
        start(item)
    }
}
