/*
 * Holds app-wide preferences as Compose-observable properties, plus a few plain fields and
 * concurrent sets, and persists them to a JSON file in the app's files directory. init must run
 * first: it picks the target file and lays any stored values over the defaults. save builds the
 * JSON text on the calling thread and passes it to writeAtomically, which writes it on the single
 * background disk thread. Because that executor has one thread, successive saves reach disk in
 * call order, so the last save's contents are what remain.
 */
package com.wang.ssts.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

// 通用基础设施：后台磁盘执行器、主线程 Handler、原子写文件

/** 后台单线程磁盘执行器 */
val diskExecutor: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Bound to the main looper, so runnables posted through it run on the UI thread.
 */
val mainHandler = Handler(Looper.getMainLooper())

/** 原子写文件：先写 .tmp 再 rename，rename 失败则直接写目标文件；在磁盘执行器上异步执行，异常被吞掉 */
fun writeAtomically(file: File, text: String) {
    // Each call queues one task; with a single worker thread, writes to the same file never
    // overlap and complete in submission order.
    diskExecutor.execute {
        runCatching {
            // The temp file sits beside the target, e.g. settings.json.tmp, so the rename stays
            // within one directory.
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(text)
            // When the rename fails, the fallback overwrites the target's contents in place and
            // then removes the leftover temp file.
            if (!tmp.renameTo(file)) {
                file.writeText(text)
                tmp.delete()
            }
        }
    }
}

/**
 * Small app-wide preferences. Compose properties (tracked by the UI); mirrored to settings.json.
 */
object Settings {
    /**
     * Values held in theme; they are persisted as the raw int.
     */
    const val THEME_SYSTEM = 0
    const val THEME_LIGHT = 1
    const val THEME_DARK = 2

    /**
     * Assigned by init; save reads it on the calling thread, so calling save before init throws
     * for the uninitialized property.
     */
    private lateinit var file: File

    var theme by mutableIntStateOf(THEME_SYSTEM)
    var accent by mutableIntStateOf(0) // Accents 的下标
    var desktopUA by mutableStateOf(Http.DEFAULT_DESKTOP_UA)
    var mobileUA by mutableStateOf(Http.DEFAULT_MOBILE_UA)
    var defaultSpeed by mutableFloatStateOf(1f)
    var autoPlayNext by mutableStateOf(true) // 连播:自动播下一集(默认开启)
    var autoPlayOnLaunch by mutableStateOf(false) // 启动自动播放(打开前台即续播/播收藏/播最早在追)
    var keepPlaying by mutableStateOf(false) // 后台播放(锁屏 / 切走继续播)
    /**
     * Plain field, not Compose state, so the UI does not recompose when it changes; save writes
     * null as an empty string.
     */
    var lastDiscoverSource: String? = null // 最近选用的前台源,冷启动自动继续开它
    var speechChannel by mutableStateOf(false) // 人声优先：默认耳机通道（免提变筒音 / 蓝牙听声音 / 听筒有噪音），开了走人声通道
    var seekStepSeconds by mutableIntStateOf(15) // 短按 ±1 的跳转秒数（5 / 10 / 15 / 30，长按固定 ±30）
    var resumeRewindSeconds by mutableIntStateOf(0) // 续播时从记录进度回退的秒数（0～N），默认 0 从记录位置起播
    var searchConcurrency by mutableIntStateOf(6) // 聚合搜索并发数（4～16），高延迟网络可调低
    var searchTimeoutSeconds by mutableIntStateOf(20) // 单源搜索超时秒数（8～45）

    /**
     * Concurrent key sets rather than snapshot state: they can be mutated from any thread, but
     * Compose does not observe changes to them.
     */
    val disabledSources: MutableSet<String> = ConcurrentHashMap.newKeySet() // enabled by default; empty = all on (blacklist)
    val enabledSources: MutableSet<String> = ConcurrentHashMap.newKeySet() // non-empty = whitelist mode (overrides the blacklist)
    var sourceOrder: List<String> = emptyList() // 用户自定义源顺序（拖排写入），空=默认名序

    val groups: SnapshotStateList<String> = mutableStateListOf() // 源分组（用户可管:预设 + 自建,可改名/删/拖排）
    val collapsedGroups: SnapshotStateList<String> = mutableStateListOf() // 折叠的分组(记住折叠状态)

    var confirmExit by mutableStateOf(true) // 退出时二次确认(防误触关掉后台播放)
    var labelVisibility by mutableIntStateOf(0) // 底部导航文字: 0=始终显示 1=仅选中 其他=不显示
    val tabOrder: SnapshotStateList<Int> = mutableStateListOf(0, 1, 2, 3, 4) // 底部导航顺序:0书架 1发现 2搜索 3插件 4设置
    val sourceGroups: SnapshotStateMap<String, String> = mutableStateMapOf() // 源→分组名(缺省=无分组)
    val sourcePrefs: ConcurrentHashMap<String, String> = ConcurrentHashMap() // 插件 host.getPref/setPref 存的值，自定义电台也存在这里
    val searchHistory: SnapshotStateList<String> = mutableStateListOf() // 最近搜索(最新在前,封顶 20)
    val loggedInSources: SnapshotStateMap<String, String> = mutableStateMapOf() // sourceId -> 显示名(记录哪些源登录过;cookie 在 WebView)
    val cloudEnabled: SnapshotStateList<String> = mutableStateListOf() // 启用的云直播源 key "sourceId:liveId"
    val cloudLoggedIn: SnapshotStateList<String> = mutableStateListOf() // 已登过(曾扫码成功拿过 cookie)的云直播源 sourceId
    var radioEnabled by mutableStateOf(true) // 电台启用(默认常驻)
    var discoverList by mutableStateOf(false) // 发现页列表视图(否=网格,默认:简介黑底看图)
    var sleepTrigger by mutableStateOf(0) // 睡眠计时起点: 0=现在开始 / 1=播放时开始 / 2=锁屏时开始
    var sleepPlanEpisodes by mutableStateOf(0) // 睡眠计时长度-按集：集数（0=不启用）
    var sleepPlanMinutes by mutableStateOf(30) // 睡眠计时长度-按分钟：电台追加分钟数（0=不启用）
    var localFolderUri by mutableStateOf("") // 本地源(SAF 树)：用户选的文件夹 treeUri

    /**
     * file is assigned before the read, so save works even when nothing has been stored yet; a
     * missing or unparsable file returns early and leaves every default untouched.
     */
    fun init(context: Context) {
        file = File(context.filesDir, "settings.json")
        val o = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        theme = o.optInt("theme", theme)
        accent = o.optInt("accent", accent)
        // A blank stored user agent falls back to the current default instead of clearing it.
        desktopUA = o.str("desktopUA").ifBlank { desktopUA }
        mobileUA = o.str("mobileUA").ifBlank { mobileUA }
        // save stores the speed as a double, and it is narrowed back to Float here.
        defaultSpeed = o.optDouble("defaultSpeed", 1.0).toFloat()
        autoPlayNext = o.optBoolean("autoPlayNext", true)
        autoPlayOnLaunch = o.optBoolean("autoPlayOnLaunch", false)
        keepPlaying = o.optBoolean("keepPlaying", false)
        confirmExit = o.optBoolean("confirmExit", true)
        labelVisibility = o.optInt("labelVisibility", 0)
        speechChannel = o.optBoolean("speechChannel", false)
        seekStepSeconds = o.optInt("seekStepSeconds", 15)
        resumeRewindSeconds = o.optInt("resumeRewindSeconds", 0)
        searchConcurrency = o.optInt("searchConcurrency", 6)
        searchTimeoutSeconds = o.optInt("searchTimeoutSeconds", 20)
        // Reverses save's mapping: an empty stored string becomes null again.
        lastDiscoverSource = o.str("lastDiscoverSource").ifEmpty { null }
        // Collections are added to, not replaced, so loaded entries join whatever the fields
        // already hold.
        disabledSources += strings(o.optJSONArray("disabledSources"))
        enabledSources += strings(o.optJSONArray("enabledSources"))
        sourceOrder = strings(o.optJSONArray("sourceOrder"))
        // Blank group names are dropped and repeats skipped, e.g. ["A", "", "A"] yields ["A"].
        strings(o.optJSONArray("groups")).filter { it.isNotBlank() }.forEach { if (it !in groups) groups += it }
        strings(o.optJSONArray("collapsedGroups")).forEach { if (it !in collapsedGroups) collapsedGroups += it }
        // Non-numeric entries are read as -1, which fails the permutation check below.
        o.optJSONArray("tabOrder")?.let { arr ->
            val ids = (0 until arr.length()).map { arr.optInt(it, -1) }
            // The stored order is accepted only as a permutation of the five tab ids: [4,0,1,2,3]
            // replaces the default, while [0,1,2,3] or [0,0,1,2,3] is ignored and the default
            // order stays.
            if (ids.sorted() == listOf(0, 1, 2, 3, 4)) {
                tabOrder.clear()
                tabOrder.addAll(ids)
            }
        }
        o.optJSONObject("sourceGroups")?.let { obj -> obj.keys().forEach { sourceGroups[it] = obj.optString(it) } }
        o.optJSONObject("sourcePrefs")?.let { obj -> obj.keys().forEach { sourcePrefs[it] = obj.getString(it) } }
        searchHistory += strings(o.optJSONArray("searchHistory"))
        cloudEnabled += strings(o.optJSONArray("cloudEnabled"))
        o.optJSONObject("loggedInSources")?.let { obj -> obj.keys().forEach { loggedInSources[it] = obj.optString(it) } }
        localFolderUri = o.str("localFolderUri")
        radioEnabled = o.optBoolean("radioEnabled", true)
        discoverList = o.optBoolean("discoverList", false)
        // Out-of-range triggers are clamped, e.g. 5 becomes 2 and -1 becomes 0.
        sleepTrigger = o.optInt("sleepTrigger", 0).coerceIn(0, 2)
        sleepPlanEpisodes = o.optInt("sleepPlanEpisodes", 0)
        sleepPlanMinutes = o.optInt("sleepPlanMinutes", 30)
        cloudLoggedIn += strings(o.optJSONArray("cloudLoggedIn"))
    }

    /**
     * A missing array yields an empty list; otherwise each element is read in order with
     * getString.
     */
    private fun strings(a: JSONArray?): List<String> = a?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()

    /**
     * Lists and maps are copied and the JSON text is built synchronously, so the file reflects
     * state at call time even if values change before the background write runs.
     */
    fun save() {
        writeAtomically(
            file,
            JSONObject()
                .put("theme", theme).put("accent", accent)
                .put("desktopUA", desktopUA).put("mobileUA", mobileUA)
                .put("defaultSpeed", defaultSpeed.toDouble()).put("autoPlayNext", autoPlayNext)
                .put("autoPlayOnLaunch", autoPlayOnLaunch).put("keepPlaying", keepPlaying)
                .put("confirmExit", confirmExit).put("speechChannel", speechChannel)
                .put("labelVisibility", labelVisibility)
                .put("seekStepSeconds", seekStepSeconds).put("resumeRewindSeconds", resumeRewindSeconds)
                .put("searchConcurrency", searchConcurrency).put("searchTimeoutSeconds", searchTimeoutSeconds)
                .put("lastDiscoverSource", lastDiscoverSource ?: "")
                .put("disabledSources", JSONArray(disabledSources.toList()))
                .put("enabledSources", JSONArray(enabledSources.toList()))
                .put("sourceOrder", JSONArray(sourceOrder))
                .put("groups", JSONArray(groups.toList()))
                .put("collapsedGroups", JSONArray(collapsedGroups.toList()))
                .put("tabOrder", JSONArray(tabOrder.toList()))
                .put("sourceGroups", JSONObject(sourceGroups.toMap()))
                .put("sourcePrefs", JSONObject(sourcePrefs))
                .put("searchHistory", JSONArray(searchHistory.toList()))
                .put("localFolderUri", localFolderUri)
                .put("loggedInSources", JSONObject(loggedInSources.toMap()))
                .put("radioEnabled", radioEnabled)
                .put("discoverList", discoverList)
                .put("sleepTrigger", sleepTrigger)
                .put("sleepPlanEpisodes", sleepPlanEpisodes)
                .put("sleepPlanMinutes", sleepPlanMinutes)
                .put("cloudEnabled", JSONArray(cloudEnabled.toList()))
                .put("cloudLoggedIn", JSONArray(cloudLoggedIn.toList()))
                .toString(),
        )
    }
}
