/*
 * Resolves a live stream address through a JsSource and starts it on the shared ExoPlayer as a
 * single item with media id "live". The source's headers are stored per host in Player.hlsHeaders
 * before the item is prepared, and on failure the Player state flags are reset and an error is
 * shown and reported, while cancellation is rethrown so the coroutine still stops.
 */
package com.wang.ssts.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import com.wang.ssts.core.AppLog
import com.wang.ssts.core.BookRecord
import com.wang.ssts.core.Episode
import com.wang.ssts.core.Http
import com.wang.ssts.core.Toasts
import com.wang.ssts.plugin.JsSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

internal suspend fun startLivePlayback(sourceName: String, book: BookRecord, ep: Episode, src: JsSource) {
    try {
        // The source call may block, so it runs on the IO dispatcher and is interrupted if the
        // coroutine is cancelled.
        val (liveUrl, headers) = withContext(Dispatchers.IO) { runInterruptible { src.audio(ep.url) } }
        // Sources may flag HLS streams via an X-Media-Type header; it is dropped before playback
        val isHls = liveUrl.substringBefore('?').endsWith(".m3u8", true) ||
            headers.any { (key, value) -> key.equals("X-Media-Type", true) && value == "hls" }
        // Keeps every header except the media-type marker and adds a default User-Agent only when
        // none is present in any letter case.
        val playHeaders = LinkedHashMap(headers.filterKeys { !it.equals("X-Media-Type", true) }).let { map ->
            if (map.keys.none { it.equals("User-Agent", true) }) map["User-Agent"] = Http.userAgent(false)
            map
        }
        // A URL without a host leaves no headers stored for this stream.
        Uri.parse(liveUrl).host?.let { Player.hlsHeaders[it] = playHeaders }
        AppLog.i("[$sourceName] ${book.title} → $liveUrl")
        val item = MediaItem.Builder().setMediaId("live").setUri(liveUrl)
            .apply { if (isHls) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .setMediaMetadata(Player.metadata(book, Episode(book.title, ep.url))).build()
        Player.exo.setMediaItem(item)
        Player.opened = true
        Player.exo.setPauseAtEndOfMediaItems(false)
        Player.exo.setPlaybackSpeed(1f)
        Player.exo.volume = Player.volume
        Player.exo.prepare()
        Player.exo.playWhenReady = true
        Player.notifySource("playing")
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        AppLog.e("解析直播地址失败 ${ep.url}", t)
        Player.isLoading = false
        Player.isPlaying = false
        Player.opened = false
        Player.error = t.message ?: "播放失败"
        Toasts.show("播放失败：${t.message}")
        Player.notifySource("error")
    }
}
