/*
 * Holds one book record's episode list and load status, and loads the episodes from the book's
 * source plugin as soon as it is constructed. Cached episodes from Library are shown first. The
 * source is then queried on a main-scope coroutine, the metadata is copied into the record, and
 * the final list is persisted and handed to Player. Play, favorite, reverse and search actions all
 * read and write the same shared record. dispose must be called to cancel pending loads.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.wang.ssts.core.AppLog
import com.wang.ssts.core.BookDetail
import com.wang.ssts.core.BookRecord
import com.wang.ssts.core.Episode
import com.wang.ssts.core.Library
import com.wang.ssts.core.TextUtil
import com.wang.ssts.core.Toasts
import com.wang.ssts.player.Player
import com.wang.ssts.plugin.Plugins
import java.util.concurrent.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DetailState(val record: BookRecord) {
    /**
     * Launched loads run here until dispose cancels the scope when Nav pops the screen.
     */
    private val scope = MainScope()
    /**
     * Null when no plugin matches record.sourceId; load then shows only the cached episodes.
     */
    val entry = Plugins.find(record.sourceId)

    /**
     * Episodes in display order: lists fetched from the source are reversed first when
     * record.reversed is set.
     */
    var all by mutableStateOf<List<Episode>>(emptyList())
        private set
    var loading by mutableStateOf(true)
        private set
    /**
     * True only while the first page of a paged source is on screen and the remaining pages are
     * still being fetched.
     */
    var loadingRest by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var filter by mutableStateOf("")

    init {
        load()
    }

    fun getSourceName(): String = entry?.name ?: "插件不存在"

    fun dispose() = scope.cancel()

    /**
     * Can be called again to refresh; each run sets loading and clears error before launching.
     */
    fun load() {
        val entry = entry ?: run {
            loading = false
            error = "这本书的来源插件已被删除"
            // save is false so the cached list is shown without being rewritten or sent to Player.
            Library.loadEpisodes(record.sourceId, record.bookUrl)?.let { setEpisodes(it, false) }
            return
        }
        loading = true
        error = null
        scope.launch {
            val source = entry.source
            val cached = Library.loadEpisodes(record.sourceId, record.bookUrl)
            cached?.let { setEpisodes(it, false) }
            try {
                // Paged sources: show the first page early while the rest loads
                if (source.multipleEpisodePages && all.isEmpty()) {
                    val d = io { source.bookDetail(record.bookUrl, true, false) }
                    applyInfo(d)
                    if (d.episodes.isNotEmpty()) {
                        setEpisodes(if (record.reversed) d.episodes.reversed() else d.episodes, false)
                        // loading turns off so the first page appears, while loadingRest stays on
                        // until the finally block.
                        loading = false
                        loadingRest = true
                    }
                }
                // Try an incremental update from the cached list, otherwise fetch everything
                val d = (if (source.incremental && cached != null) {
                    val known = if (record.reversed) cached.reversed() else cached
                    io { source.updateEpisodes(record.bookUrl, known) }
                } else {
                    null
                }) ?: io { source.bookDetail(record.bookUrl, true, true) }
                applyInfo(d)
                setEpisodes(if (record.reversed) d.episodes.reversed() else d.episodes, true)
                // The empty list is still saved and synced before this error is shown.
                if (d.episodes.isEmpty()) error = "没有获取到章节"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                AppLog.e("加载详情失败 ${record.bookUrl}", e)
                // The message depends on whether cached or first-page episodes are still on
                // screen.
                error = (if (all.isNotEmpty()) "刷新章节失败（显示的是已有章节）：" else "加载失败：") + e.message
            } finally {
                loading = false
                loadingRest = false
            }
        }
    }

    /**
     * Only non-blank values overwrite the record, so a sparse response keeps the earlier metadata;
     * the intro is HTML-stripped first and ignored if nothing is left.
     */
    private fun applyInfo(d: BookDetail) {
        val plain = TextUtil.cleanHtml(d.intro).takeIf { it.isNotEmpty() }
        if (plain != null) record.intro = plain
        if (d.author.isNotBlank()) record.author = d.author
        if (d.artist.isNotBlank()) record.artist = d.artist
        if (d.coverUrl.isNotBlank()) record.coverUrl = d.coverUrl
        if (d.title.isNotBlank()) record.title = d.title
        if (d.status.isNotBlank()) record.status = d.status
    }

    /**
     * Persists only for books on the shelf or played before (lastPlayed > 0), but pushes the list
     * to Player whenever save is true.
     */
    private fun setEpisodes(list: List<Episode>, save: Boolean) {
        all = list
        record.episodeCount = list.size
        if (save && (record.isFavorite || record.lastPlayed > 0)) {
            Library.saveEpisodes(record.sourceId, record.bookUrl, list)
            Library.save()
        }
        if (save) Player.syncEpisodes(record, list)
    }

    fun playEpisode(episode: Episode) {
        val index = all.indexOf(episode)
        if (index < 0) return
        // The saved position applies only to the episode the record last stopped on; any other
        // episode starts at 0.
        val startAt = if (episode.url == record.episodeUrl) record.positionMs else 0L
        Player.play(record, all, index, startAt)
    }

    /**
     * If Player already holds this record, this just toggles playback. Otherwise it locates the
     * last episode by URL and falls back to the clamped stored index: episodeIndex 40 with 30
     * episodes gives 29. With no saved URL, index stays -1, so playback starts at episode 0 from 0
     * ms.
     */
    fun playOrResume() {
        if (Player.book === record && Player.currentEpisode != null) {
            Player.toggle()
            return
        }
        if (all.isEmpty()) return
        var index = -1
        if (record.episodeUrl.isNotEmpty()) {
            index = all.indexOfFirst { it.url == record.episodeUrl }
        }
        if (index < 0 && record.episodeUrl.isNotEmpty()) {
            index = record.episodeIndex.coerceIn(0, all.size - 1)
        }
        Player.play(record, all, maxOf(index, 0), if (index >= 0) record.positionMs else 0L)
    }

    fun toggleFavorite() {
        Library.setFavorite(record, !record.isFavorite)
        // Stores the current list now that the book is on the shelf.
        if (record.isFavorite) Library.saveEpisodes(record.sourceId, record.bookUrl, all)
        Toasts.show(if (record.isFavorite) "已加入书架" else "已移出书架")
    }

    /**
     * Flips both the flag and the current list so all stays in display order; the library is saved
     * even for books not on the shelf.
     */
    fun toggleReverse() {
        record.reversed = !record.reversed
        all = all.reversed()
        if (record.isFavorite || record.lastPlayed > 0) {
            Library.saveEpisodes(record.sourceId, record.bookUrl, all)
        }
        Library.save()
        Player.syncEpisodes(record, all)
    }

    /**
     * Example: "[Tag]Name (Full)" becomes "Name (Full)", then "Name" after the split and trim. A
     * ']' in the last position leaves the title whole.
     */
    fun searchOtherSources() {
        var title = record.title
        // Drop a leading "[...]" tag and anything after a separator or bracket
        val i = title.indexOf(']')
        if (i in 0 until title.length - 1) title = title.substring(i + 1)
        val key = title.split('|', '｜', '（', '(')[0].trim()
        Nav.searchFor(key)
    }
}
