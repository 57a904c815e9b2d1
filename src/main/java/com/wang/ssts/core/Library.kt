/*
 * Keeps one in-memory index of BookRecord objects keyed by source and book URL, loaded from
 * library.json by init, and derives the observable favorites and recent lists from it. Calls that
 * change membership (setFavorite, markPlayed, removeFromRecent) go through changed(), which
 * rebuilds both lists and then writes the whole index; progress and category edits only save. init
 * must run before any save or cache call, because file and episodesDir are lateinit. Each book's
 * episode list is cached in its own JSON file named by a hash and written on diskExecutor.
 */
package com.wang.ssts.core

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户的两份清单：收藏夹和历史 —— 持久化在 library.json 中。
 *
 * 历史记录额外持有"上次听到的章节和进度"：点开即可续播。历史列表只显示最近 100 条；
 * 既不在历史里又未收藏的书会被整条移除。
 */
object Library {

    val favorites: SnapshotStateList<BookRecord> = mutableStateListOf()
    val recent: SnapshotStateList<BookRecord> = mutableStateListOf()

    val categories: SnapshotStateList<String> = mutableStateListOf()

    /**
     * The single source of truth: favorites and recent are rebuilt from it, so edits made to those
     * lists directly are lost on the next refresh.
     */
    private val index = mutableMapOf<String, BookRecord>()
    /**
     * Held as a key, so lastPlaying turns null once cleanup drops that book from the index.
     */
    private var lastPlayingKey: String? = null

    private lateinit var file: File

    private lateinit var episodesDir: File

    fun init(context: Context) {
        file = File(context.filesDir, "library.json")
        episodesDir = File(context.filesDir, "episodes").apply { mkdirs() }
        // A missing or unparsable file gives null, and the library starts empty.
        val json = runCatching { JSONObject(file.readText()) }.getOrNull()
        if (json != null) {
            json.optJSONArray("books")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped; a repeated key keeps the last
                    // record read.
                    arr.optJSONObject(i)?.let { BookRecord.fromJson(it) }?.let { index[it.key] = it }
                }
            }
            // save writes an empty string when there is no last book, and it is turned back into
            // null here.
            lastPlayingKey = json.str("lastPlayingKey").ifEmpty { null }
            json.optJSONArray("categories")?.let { arr ->
                for (i in 0 until arr.length()) categories.add(arr.getString(i))
            }
        }
        refresh()
    }

    val lastPlaying: BookRecord? get() = lastPlayingKey?.let { index[it] }

    fun find(sourceId: String, bookUrl: String): BookRecord? = index[BookRecord.makeKey(sourceId, bookUrl)]

    /** 取记录；首次见到这本书就顺手建一份——上游搜索/详情里的信息每次都在此补到记录上。 */
    fun getOrCreate(book: Book): BookRecord =
        (find(book.sourceId, book.bookUrl) ?: BookRecord(book.sourceId, book.bookUrl))
            .also {
                it.updateFrom(book)
            }

    fun setFavorite(record: BookRecord, favorite: Boolean) {
        record.isFavorite = favorite
        if (favorite && index[record.key] == null) {
            index[record.key] = record
        }
        // Unfavoriting a book that was never played drops it from the index here.
        cleanup(record)
        changed()
    }

    /** 开始播放一本书：刷新它在历史中的位置，并记住它是最后一本。 */
    fun markPlayed(record: BookRecord) {
        // A nonzero lastPlayed is what puts a book in recent, and its value sets the order.
        record.lastPlayed = System.currentTimeMillis()
        if (index[record.key] == null) {
            index[record.key] = record
        }
        lastPlayingKey = record.key
        changed()
    }

    /** 记下当前章与进度，并立即落盘。 */
    fun updateProgress(record: BookRecord, episodeIndex: Int, episode: Episode, positionMs: Long, durationMs: Long) {
        record.episodeIndex = episodeIndex
        record.episodeTitle = episode.title
        record.episodeUrl = episode.url
        record.positionMs = positionMs
        record.durationMs = durationMs
        // Saves without refresh, because progress changes neither list membership nor order.
        save()
    }

    /** 从历史移除一条。 */
    fun removeFromRecent(record: BookRecord) {
        // Zero takes the book out of recent; a favorite keeps its record through cleanup.
        record.lastPlayed = 0L
        cleanup(record)
        changed()
    }

    /**
     * 历史和收藏是同一个东西的两面：不再属于任何一边的书，记录就彻底丢掉。
     * 章节缓存也一并清掉——但这本书的下载还在时，目录留着。
     */
    private fun cleanup(record: BookRecord) {
        if (!record.isFavorite && record.lastPlayed == 0L) {
            index.remove(record.key)
            // The episode cache stays while Downloads still holds this book.
            if (!Downloads.books.containsKey(record.key)) {
                episodeFile(record.sourceId, record.bookUrl).delete()
            }
        }
    }

    private fun changed() {
        refresh()
        save()
    }

    private fun refresh() {
        favorites.clear()
        // Sorted by the later of lastPlayed and addedAt: a book added at 200 and played at 500
        // ranks at 500, above one added at 400 and never played.
        favorites += index.values
            .filter { it.isFavorite }
            .sortedByDescending { maxOf(it.lastPlayed, it.addedAt) }
        recent.clear()
        // The 100 cap applies only to this list; older played records stay in the index and in the
        // file.
        recent += index.values
            .filter { it.lastPlayed > 0 }
            .sortedByDescending { it.lastPlayed }
            .take(100)
    }

    fun save() {
        val json = JSONObject().put("books", JSONArray(index.values.map { it.toJson() }))
            .put("lastPlayingKey", lastPlayingKey ?: "")
            .put("categories", JSONArray(categories.toList()))
        writeAtomically(file, json.toString())
    }

    fun addCategory(name: String): Boolean {
        val clean = name.trim()
        if (clean.isEmpty() || categories.contains(clean)) return false
        categories.add(clean)
        save()
        return true
    }

    /** 改名；该标签下的书随之改写。 */
    fun renameCategory(old: String, name: String): Boolean {
        val clean = name.trim()
        val i = categories.indexOf(old)
        // A rename that is unchanged after trimming is allowed, but a rename onto another existing
        // tag is refused.
        if (i < 0 || clean.isEmpty() || clean != old && categories.contains(clean)) return false
        categories[i] = clean
        index.values.forEach { if (it.category == old) it.category = clean }
        save()
        return true
    }

    /** 删除标签；打过它的书退回"未分类"。 */
    fun deleteCategory(name: String) {
        categories.remove(name)
        // Records with this tag get an empty category.
        index.values.forEach { if (it.category == name) it.category = "" }
        save()
    }

    fun setCategory(record: BookRecord, name: String) {
        // The name is not checked against categories.
        record.category = name
        save()
    }

    // ---- 章节目录缓存 ------------------------------

    // 文件名取 "sourceId|bookUrl" 的 SHA-1
    private fun episodeFile(sourceId: String, bookUrl: String): File =
        File(episodesDir, "${"$sourceId|$bookUrl".encodeUtf8().sha1().hex()}.json")

    /**
     * Gives null for a missing or unreadable file, or when no entry parses, so an empty cache acts
     * like no cache.
     */
    fun loadEpisodes(sourceId: String, bookUrl: String): List<Episode>? = runCatching {
        val arr = JSONArray(episodeFile(sourceId, bookUrl).readText())
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { episodeFromJson(it) } }
            .takeIf { it.isNotEmpty() }
    }.getOrNull()

    fun saveEpisodes(sourceId: String, bookUrl: String, episodes: List<Episode>) {
        if (episodes.isEmpty()) return
        // The copy keeps later changes to the caller's list out of the background write; write
        // errors are swallowed.
        val snapshot = episodes.toList()
        val target = episodeFile(sourceId, bookUrl)
        diskExecutor.execute {
            runCatching { target.writeText(JSONArray(snapshot.map { it.toJson() }).toString()) }
        }
    }
}
