/*
 * Holds one book's saved state, keyed by source and URL, as Compose state so that UI reading it
 * recomposes when it changes. Metadata comes from a Book via updateFrom, and playback fields are
 * set directly. toJson and fromJson convert the whole record to and from one JSONObject with
 * matching field names, so a field added to one must be added to the other.
 */
package com.wang.ssts.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * 书籍状态（收藏 + 最近播放 + 收听进度）。
 * 按 (sourceId, bookUrl) 区分。
 */
class BookRecord(val sourceId: String, val bookUrl: String) {
    /**
     * Computed on each read from the two constructor values; for example, sourceId s1 and bookUrl
     * /b/9 give s1|/b/9.
     */
    val key: String get() = makeKey(sourceId, bookUrl)

    var title by mutableStateOf("")
    var coverUrl by mutableStateOf("")
    var author by mutableStateOf("")
    var artist by mutableStateOf("")
    var intro by mutableStateOf("")
    var status by mutableStateOf("")
    var isFavorite by mutableStateOf(false)
    var lastPlayed by mutableLongStateOf(0L)
    /**
     * Plain fields like this one, durationMs and speed are not snapshot state, so setting only
     * them does not trigger recomposition.
     */
    var addedAt: Long = System.currentTimeMillis()   // 加入时间

    var episodeIndex by mutableIntStateOf(0)
    var episodeTitle by mutableStateOf("")
    var episodeUrl by mutableStateOf("")
    var positionMs by mutableLongStateOf(0L)
    var durationMs: Long = 0L                        // 当前集总时长
    var episodeCount by mutableIntStateOf(0)
    var speed: Float = 0f                            // 播放速度
    var volume: Float = 1f                           // 音量，0~1
    var skipIntro: Int by mutableIntStateOf(0)
    var skipOutro: Int by mutableIntStateOf(0)
    var reversed by mutableStateOf(false)            // 目录倒序
    var category by mutableStateOf("")               // 分类名；空=未分类

    val progressText: String
        get() = when {
            // An empty episodeTitle means nothing has been played yet, and the count is shown only
            // when it is known.
            episodeTitle.isEmpty() -> if (episodeCount > 0) "共 $episodeCount 集 · 未收听" else "未收听"
            // A single episode titled 直播 is treated as a live radio stream, with no position
            // shown.
            episodeCount == 1 && episodeTitle == "直播" -> "电台直播"
            else -> {
                val time = TextUtil.formatTime(positionMs)
                // episodeIndex is zero-based, so index 2 of 10 displays as 第 3/10 集; when the
                // count is unknown, the episode title is shown instead.
                if (episodeCount > 0) "第 ${episodeIndex + 1}/$episodeCount 集 · $time" else "$episodeTitle · $time"
            }
        }

    /** 用书源返回的书籍信息刷新非空的元数据。 */
    fun updateFrom(book: Book) {
        if (book.title.isNotEmpty()) title = book.title
        if (book.coverUrl.isNotEmpty()) coverUrl = book.coverUrl
        if (book.author.isNotEmpty()) author = book.author
        if (book.artist.isNotEmpty()) artist = book.artist
        // Unlike the other fields, intro is first passed through TextUtil.cleanHtml, and it is
        // left unchanged if that result is empty.
        TextUtil.cleanHtml(book.intro).ifEmpty { null }?.let { intro = it }
        if (book.status.isNotEmpty()) status = book.status
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("sourceId", sourceId); put("bookUrl", bookUrl)
        put("title", title); put("coverUrl", coverUrl)
        put("author", author); put("artist", artist); put("intro", intro); put("status", status)
        put("isFavorite", isFavorite); put("lastPlayed", lastPlayed); put("addedAt", addedAt)
        put("episodeIndex", episodeIndex); put("episodeTitle", episodeTitle); put("episodeUrl", episodeUrl)
        put("positionMs", positionMs); put("durationMs", durationMs); put("episodeCount", episodeCount)
        // Floats are stored as doubles and read back with optDouble in fromJson.
        put("speed", speed.toDouble()); put("volume", volume.toDouble())
        put("skipIntro", skipIntro); put("skipOutro", skipOutro)
        put("reversed", reversed)
        put("category", category)
    }

    companion object {
        fun makeKey(sourceId: String, bookUrl: String): String = "$sourceId|$bookUrl"

        fun fromJson(o: JSONObject): BookRecord = BookRecord(o.str("sourceId"), o.str("bookUrl")).apply {
            title = o.str("title"); coverUrl = o.str("coverUrl")
            author = o.str("author"); artist = o.str("artist"); intro = o.str("intro"); status = o.str("status")
            isFavorite = o.optBoolean("isFavorite")
            lastPlayed = o.optLong("lastPlayed")
            addedAt = o.optLong("addedAt", addedAt)       // 无此字段时保留默认值（当前时间）
            episodeIndex = o.optInt("episodeIndex")
            episodeTitle = o.str("episodeTitle"); episodeUrl = o.str("episodeUrl")
            positionMs = o.optLong("positionMs")
            durationMs = o.optLong("durationMs")
            episodeCount = o.optInt("episodeCount")
            // A missing speed reads as 0, the same as the field's default.
            speed = o.optDouble("speed", 0.0).toFloat()
            volume = o.optDouble("volume", 1.0).toFloat().coerceIn(0f, 1f)   // 读入时收敛到 0~1
            skipIntro = o.optInt("skipIntro")
            skipOutro = o.optInt("skipOutro")
            reversed = o.optBoolean("reversed")
            category = o.str("category")
        }
    }
}
