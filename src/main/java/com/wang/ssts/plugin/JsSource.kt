/*
 * Wraps one source entry of a plugin engine, chosen by index, as typed calls. The constructor
 * reads the source's metadata once into fields, and the declared `methods` names decide the
 * capability flags. Each fetch sends `engine.invoke(index, name, args...)` and parses the returned
 * JSON text, or null, into core types. Some calls check `methods` before invoking. `search`,
 * `categoryMenus`, `categoryPage`, `bookDetail`, `updateEpisodes`, `searchVerificationUrl` and the
 * folder calls invoke without that check. Books and episodes with an empty URL are dropped.
 */
package com.wang.ssts.plugin

import com.wang.ssts.core.BookDetail
import com.wang.ssts.core.CategoryMenu
import com.wang.ssts.core.CategoryPage
import com.wang.ssts.core.CategoryTab
import com.wang.ssts.core.ConfigItem
import com.wang.ssts.core.Episode
import com.wang.ssts.core.SearchResult
import com.wang.ssts.core.bookFromJson
import com.wang.ssts.core.episodeFromJson
import com.wang.ssts.core.str
import com.wang.ssts.core.toJson
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** 一个已从插件清单实例化的音源，把插件引擎调用封装为强类型方法。 */
class JsSource(private val engine: PluginEngine, private val index: Int, meta: JSONObject) {
    val id = meta.str("id")
    val name = meta.str("name")
    val url = meta.str("url")
    val description = meta.str("description")

    /** 插件所属分组；空时回落到“听书”。 */
    val group = meta.str("group").ifEmpty { "听书" }

    /**
     * Names the plugin declares. Duplicates collapse, and a missing array gives an empty set,
     * which turns off every capability flag derived from it.
     */
    private val methods: Set<String> =
        meta.optJSONArray("methods")?.let { a -> List(a.length()) { a.getString(it) }.toSet() }
            ?: emptySet()

    // searchable：是否作为搜索结果；discoverable：是否出现在发现。
    // 需提供对应方法，且插件未显式关闭（默认都为 true）。
    val searchable = "search" in methods && meta.optBoolean("searchable", true)
    /**
     * The source is shown in discovery only if it declares `categoryMenus` and does not set
     * `discoverable` to false.
     */
    val discoverable = "categoryMenus" in methods && meta.optBoolean("discoverable", true)
    val multipleEpisodePages = meta.optBoolean("multipleEpisodePages", false)

    /** 插件首安装时的默认开关。 */
    val enabledByDefault = meta.optBoolean("enabledByDefault", true)

    /** 非空表示该源需要登录才能访问。 */
    val loginUrl = meta.str("loginUrl")

    /** 登录页是否用桌面 UA 打开。 */
    val loginDesktop = meta.optBoolean("loginDesktop", false)

    /** 该源登录页注入到 WebView 的脚本。 */
    val loginScript = meta.str("loginScript")

    /** 可切换的备用登录方式所用地址；空=无备用。 */
    val loginAltUrl = meta.str("loginAltUrl")
    /**
     * Unlike `searchable`, this flag has no opt-out key and depends only on the declared method.
     */
    val hasSearchVerification = "searchVerificationUrl" in methods

    /** 验证页用桌面（PC 站）UA 打开。默认 true。 */
    val searchVerificationDesktop = meta.optBoolean("searchVerificationDesktop", true)

    /** 每次搜索请求之间需间隔的秒数（0=不限制）。 */
    val searchDelaySeconds = meta.optInt("searchDelaySeconds", 0)

    /** 是否支持"检查更新"的增量章节探测。 */
    val incremental = "updateEpisodes" in methods

    /** 是否需单独拉取封面图片的请求头。 */
    val hasCoverHeaders = "coverHeaders" in methods

    /** 该源声明的 SSTS 音源配置项（无配置则为空列表）。 */
    val config: List<ConfigItem> =
        meta.optJSONArray("config")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { c ->
                ConfigItem(
                    type = c.str("type").ifEmpty { "text" },
                    key = c.str("key"),
                    label = c.str("label"),
                    default = c.str("default"),
                    options = c.optJSONArray("options")?.let { o -> List(o.length()) { o.getString(it) } }
                        ?: emptyList(),
                )
            }
        } ?: emptyList()

    /**
     * Exposes the same engine that every call below goes through.
     */
    val plugin: PluginEngine get() = engine

    /**
     * Parses only text whose first character is `{`. Text such as `[...]`, `null` or `" {..."`
     * with a leading space yields null. Text that starts with `{` but is malformed throws from the
     * `JSONObject` constructor.
     */
    private fun obj(json: String?): JSONObject? =
        if (json != null && json.startsWith("{")) JSONObject(json) else null

    fun search(keywords: String, page: Int): SearchResult {
        // A null or non-object reply becomes an empty result with one page, not an error.
        val j = obj(engine.invoke(index, "search", keywords, page))
            ?: return SearchResult(emptyList(), 1)
        // Array entries that are not objects are skipped, and books without a `bookUrl` are
        // removed after mapping.
        val books = (j.optJSONArray("books")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { bookFromJson(it, id) }
        } ?: emptyList()).filter { it.bookUrl.isNotEmpty() }
        return SearchResult(books, j.optInt("totalPage", 1))
    }

    fun categoryMenus(): List<CategoryMenu> {
        // A null reply gives no menus. Any other text must parse as a JSON array, or the parse
        // throws.
        val json = engine.invoke(index, "categoryMenus") ?: return emptyList()
        val arr = JSONArray(json)
        // Menus whose `tabs` are missing, or contain no objects, are filtered out.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { m ->
                CategoryMenu(
                    title = m.str("title"),
                    tabs = m.optJSONArray("tabs")?.let { t ->
                        (0 until t.length()).mapNotNull { t.optJSONObject(it) }
                            .map { CategoryTab(it.str("title"), it.str("url")) }
                    } ?: emptyList(),
                )
            }
            .filter { it.tabs.isNotEmpty() }
    }

    fun categoryPage(url: String): CategoryPage {
        val j = obj(engine.invoke(index, "categoryPage", url))
            ?: return CategoryPage(emptyList())
        val books = (j.optJSONArray("books")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { bookFromJson(it, id) }
        } ?: emptyList()).filter { it.bookUrl.isNotEmpty() }
        // `currentPage` and `totalPage` default to 1, and an empty `nextUrl` becomes null, which
        // signals no further page.
        return CategoryPage(books, j.optInt("currentPage", 1), j.optInt("totalPage", 1),
            j.str("nextUrl").ifEmpty { null })
    }

    /**
     * Shared by `bookDetail` and `updateEpisodes`, so both drop episodes that have an empty `url`.
     */
    private fun detail(o: JSONObject) = BookDetail(
        episodes = (o.optJSONArray("episodes")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { episodeFromJson(it) }
        } ?: emptyList()).filter { it.url.isNotEmpty() },
        intro = o.str("intro"), author = o.str("author"), artist = o.str("artist"),
        coverUrl = o.str("coverUrl"), title = o.str("title"), status = o.str("status"),
    )

    fun bookDetail(bookUrl: String, loadEpisodes: Boolean, loadFullPages: Boolean): BookDetail {
        // Passes both flags to the plugin unchanged. A non-object reply gives a detail with no
        // episodes.
        val j = obj(engine.invoke(index, "bookDetail", bookUrl, loadEpisodes, loadFullPages))
            ?: return BookDetail(emptyList())
        return detail(j)
    }

    fun updateEpisodes(bookUrl: String, known: List<Episode>): BookDetail? {
        // Known episodes are sent as a JSON array. A non-object reply returns null here, whereas
        // `bookDetail` returns an empty detail.
        val arr = JSONArray(known.map { it.toJson() })
        val j = obj(engine.invoke(index, "updateEpisodes", bookUrl, arr)) ?: return null
        return detail(j)
    }

    /**
     * Resolves the playable URL and its request headers from up to two optional plugin calls.
     */
    fun audio(episodeUrl: String): Pair<String, Map<String, String>> {
        val headers = mutableMapOf<String, String>()
        var raw = episodeUrl // 未声明 audio 则章节 URL 本身即音频地址
        if ("audio" in methods) {
            val json = engine.invoke(index, "audio", episodeUrl)
            when (val v = json?.let { JSONTokener(it).nextValue() }) {
                is JSONObject -> { headers.putAll(v.optJSONObject("headers").toMap()); raw = v.str("url") }
                is String -> raw = v
                else -> raw = ""
            }
        }
        raw = raw.trim()
        if (raw.isEmpty()) throw PluginException("没有解析到音频地址")
        val absolute = if (raw.startsWith("//")) "https:$raw" else raw
        // Called with the absolute URL and merged last, so its keys overwrite the same keys from
        // `audio`. A non-object reply adds nothing, because `toMap` on null is empty.
        if ("audioHeaders" in methods) headers.putAll(obj(engine.invoke(index, "audioHeaders", absolute)).toMap())
        return absolute to headers
    }

    /** 是否声明 coverLink。 */
    val hasCoverLink get() = "coverLink" in methods

    /** 向插件要一个封面 URL 及其请求头；无或无效时返回 null。 */
    fun coverLink(coverUrl: String, attempt: Int): Pair<String, Map<String, String>>? {
        // Returns null when the method is undeclared, the reply is null or not a JSON object, or
        // the URL does not start with `http`. The `http` check also accepts `https`.
        if (!hasCoverLink) return null
        val json = engine.invoke(index, "coverLink", coverUrl, attempt) ?: return null
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val url = o.str("url"); if (!url.startsWith("http")) return null
        val headers = mutableMapOf<String, String>()
        // `X-Media-Type` is left out of the headers whatever its letter case.
        o.optJSONObject("headers")?.let { h -> h.keys().forEach { k ->
            if (!k.equals("X-Media-Type", true)) headers[k] = h.optString(k)
        } }
        return url to headers
    }

    // 未声明 coverHeaders 或调用失败时返回空表。
    fun coverHeaders(coverUrl: String): Map<String, String> =
        if (hasCoverHeaders) runCatching { obj(engine.invoke(index, "coverHeaders", coverUrl)).toMap() }.getOrElse { emptyMap() }
        else emptyMap()

    /**
     * Not gated by `methods`. Only a JSON string reply is used, and anything else yields an empty
     * string.
     */
    fun searchVerificationUrl(keywords: String): String {
        val json = engine.invoke(index, "searchVerificationUrl", keywords) ?: return ""
        return JSONTokener(json).nextValue() as? String ?: ""
    }

    /** 登录检查：返回插件给出的登录地址；无则为空串。 */
    fun checkLogin(): String {
        // Same reply rule as `searchVerificationUrl`, but this call runs only when `checkLogin` is
        // declared.
        if ("checkLogin" !in methods) return ""
        val json = engine.invoke(index, "checkLogin") ?: return ""
        return JSONTokener(json).nextValue() as? String ?: ""
    }

    /**
     * Lets callers test for the method without invoking it.
     */
    val canCheckLogin get() = "checkLogin" in methods

    /** 列子文件夹（dirId 为 null 表示根目录）。 */
    fun listFolders(dirId: String?): List<CloudFolder> =
        folders(engine.invoke(index, "listFolders", dirId ?: JSONObject.NULL))

    /** 按关键词搜索文件夹。 */
    fun searchFolders(keywords: String): List<CloudFolder> =
        folders(engine.invoke(index, "searchFolders", keywords))

    /**
     * Shared by `listFolders`, which passes `JSONObject.NULL` for the root, and by
     * `searchFolders`. A null reply gives an empty list, and any other text must be a JSON array.
     */
    private fun folders(json: String?): List<CloudFolder> =
        json?.let { JSONArray(it) }?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                CloudFolder(it.str("id"), it.str("name"), it.str("path"))
            }
        } ?: emptyList()

    /** 播放状态反馈给插件。best-effort，失败静默，未声明时不调用。 */
    fun notifyPlaybackState(state: String) {
        // `runCatching` swallows any exception from the engine, so playback is never interrupted
        // by the plugin.
        if ("onPlaybackState" in methods) runCatching { engine.invoke(index, "onPlaybackState", state) }
    }

    /**
     * Builds a new map on each call. A null receiver gives an empty map, and keys whose value is
     * JSON null are skipped.
     */
    private fun JSONObject?.toMap(): Map<String, String> {
        val h = mutableMapOf<String, String>()
        this?.keys()?.forEach { k -> if (!isNull(k)) h[k] = getString(k) }
        return h
    }
}
