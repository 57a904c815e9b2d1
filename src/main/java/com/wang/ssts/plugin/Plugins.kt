/*
 * Keeps the app-wide registry of source plugins as Compose snapshot state: it loads engines from
 * the plugins folder and from bundled assets, then merges their sources with the built-in sources
 * into one ordered, visible list. init must run before reload, import or delete, because it sets
 * the lateinit context and folders those use. reload builds a PluginEngine per folder on the IO
 * dispatcher and drops duplicate source ids, letting built-in sources win. It then calls
 * rebuildEntries, which filters built-in sources through Settings flags and sorts everything by
 * Settings.sourceOrder. The enable, group and order mutators write to Settings and save; imports
 * unpack a zip into a staging folder, move it under the plugins folder and reload.
 */
package com.wang.ssts.plugin

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.wang.ssts.core.AppLog
import com.wang.ssts.core.Http
import com.wang.ssts.core.LocalFiles
import com.wang.ssts.core.Settings
import com.wang.ssts.core.Toasts
import com.wang.ssts.core.WebViewService
import com.wang.ssts.core.mainHandler
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** 管理所有已加载插件，以及它们贡献的源。 */
object Plugins {

    /**
     * Fixed ids that isCloudVisible and onlyBuiltinRadio match against to give these sources their
     * own visibility rules.
     */
    const val LOCAL_SOURCE_ID = "b4e0a7c39d6f4a218e5c7f10a3d9b6c4"
    const val RADIO_CUSTOM_ID = "d7e75af1eb2fc241e12c6fc9990460a3"
    const val WEBDAV_SOURCE_ID = "e3b7c9a15d2f4e68a0c4f71b9d6e2a35"

    // 从插件目录加载的插件
    val plugins = mutableStateListOf<LoadedPlugin>()

    // 内置源
    val cloud = mutableStateListOf<SourceEntry>()

    // 全部可见源，按用户自定义顺序排列。
    val entries = mutableStateListOf<SourceEntry>()

    // 加载失败的插件：目录名 -> 错误信息
    val errors = mutableStateListOf<Pair<String, String>>()

    // 源 id -> 当前进度信息，由插件上报，不持久化。
    val progress = mutableStateMapOf<String, String>()

    /**
     * Only the end of reload writes this, and only ever to true, so it stays false until the first
     * reload finishes.
     */
    var loaded by mutableStateOf(false)
        private set

    private lateinit var app: Context
    private lateinit var dir: File

    // 内置插件从 assets/builtin/<name>/ 解包到这里，便于像文件系统插件一样加载
    private lateinit var builtinDir: File
    private lateinit var cacheDir: File
    /**
     * One HostEnv is passed to every engine, so all plugins share the Settings.sourcePrefs map; an
     * absent key reads as an empty string.
     */
    private val env = object : HostEnv {
        override fun getPref(key: String) = Settings.sourcePrefs[key] ?: ""
        override fun setPref(key: String, value: String?) {
            if (value == null) Settings.sourcePrefs.remove(key) else Settings.sourcePrefs[key] = value
            // 投递到主线程保存，不阻塞调用线程
            mainHandler.post { Settings.save() }
        }

        override fun toast(message: String) = Toasts.show(message)
        override fun log(message: String) = AppLog.i(message)

        // 在主线程更新进度状态；info 为 null 时清除。
        override fun progress(sourceId: String, info: String?) {
            // Posting keeps every write to the snapshot map on the main thread, and posts run in
            // order, so a clear issued after a set is applied after it.
            mainHandler.post {
                if (info == null) progress.remove(sourceId) else progress[sourceId] = info
            }
        }

        override fun localList(dirId: String) = LocalFiles.list(app, dirId)
        override fun localUri(id: String) = LocalFiles.uri(id)
        // Each source gets its own sources/<id> folder under the app cache dir; mkdirs runs on
        // every call, so the folder is recreated if the cache was cleared.
        override fun cacheDir(sourceId: String) = File(Plugins.cacheDir, "sources/$sourceId").apply { mkdirs() }

        // 通过共享的 WebView 渲染页面。
        override fun render(
            url: String,
            desktop: Boolean,
            script: String?,
            timeoutMs: Long,
            accept: (String) -> String?,
        ): String? = WebViewService.render(
            url = url, desktop = desktop, script = script, timeoutMs = timeoutMs, accept = accept
        )

        // 非桌面 UA 渲染，用设备 WebView 的原生 UA。
        override fun renderNative(
            url: String,
            script: String?,
            timeoutMs: Long,
            accept: (String) -> String?,
        ): String? = WebViewService.render(
            url = url, desktop = false, script = script, timeoutMs = timeoutMs, nativeUA = true, accept = accept
        )

        override fun webViewUA(): String = WebViewService.nativeUserAgent

        override fun sniff(
            url: String,
            desktop: Boolean,
            script: String?,
            timeoutMs: Long,
            custom: Boolean,
            accept: (String) -> Boolean,
        ): String? = WebViewService.sniff(url, desktop, script, timeoutMs, custom, accept)
    }

    /**
     * Recomputed on each access and returns a new list, in the same order as entries.
     */
    val enabled get() = entries.filter { it.enabled }

    // 只有内置收音机源且没有任何插件或错误时为 true
    val onlyBuiltinRadio: Boolean
        get() = loaded && plugins.isEmpty() && errors.isEmpty() &&
            entries.isNotEmpty() && entries.all { it.id in RADIO_SOURCE_IDS }

    // 收音机源
    val RADIO_SOURCE_IDS = setOf(
        "c5a8e1f27b3d4c90a6e4d82f1b7c3e59",
        RADIO_CUSTOM_ID,
    )

    fun find(sourceId: String) = entries.firstOrNull { it.id == sourceId }
    /**
     * Stores the application context rather than the caller's. builtinDir is not created here;
     * loadBuiltin creates its subfolders.
     */
    fun init(context: Context) {
        app = context.applicationContext
        dir = File(context.filesDir, "plugins").also { it.mkdirs() }
        builtinDir = File(context.filesDir, "builtin")
        cacheDir = context.cacheDir
    }

    /**
     * Wipes builtinDir first, so files from an earlier run or from a plugin no longer in assets
     * are gone before copying. Only one level of files per plugin is copied. A failure drops just
     * that plugin, after logging it.
     */
    private fun loadBuiltin(): List<PluginEngine> {
        builtinDir.deleteRecursively()
        val names = app.assets.list("builtin").orEmpty()
        return names.mapNotNull { name ->
            runCatching {
                val out = File(builtinDir, name).apply { mkdirs() }
                // 逐个文件流式拷贝到 builtinDir
                app.assets.list("builtin/$name").orEmpty().forEach { f ->
                    app.assets.open("builtin/$name/$f").use { input ->
                        FileOutputStream(File(out, f)).use { input.copyTo(it) }
                    }
                }
                PluginEngine(out, env)
            }.onFailure { AppLog.e("加载内置插件 $name 失败", it) }.getOrNull()
        }
    }

    /**
     * A non-empty uri is what makes the local source visible in isCloudVisible.
     */
    fun setLocalFolder(uri: String) {
        Settings.localFolderUri = uri; Settings.save(); rebuildEntries()
    }

    /**
     * Branch order matters: RADIO_CUSTOM_ID is also in RADIO_SOURCE_IDS, so it must be tested
     * first, or it would show without any stations. All other built-in sources need both the
     * enabled and the logged-in flag.
     */
    fun isCloudVisible(entry: SourceEntry): Boolean = when (entry.id) {
        LOCAL_SOURCE_ID -> Settings.localFolderUri.isNotEmpty()
        RADIO_CUSTOM_ID -> Settings.radioEnabled && hasCustomStations()
        in RADIO_SOURCE_IDS -> Settings.radioEnabled
        else -> entry.id in Settings.cloudEnabled && entry.id in Settings.cloudLoggedIn
    }

    /**
     * A missing key parses as "[]" and malformed JSON falls to false, so either case hides the
     * custom radio source.
     */
    private fun hasCustomStations(): Boolean =
        runCatching { JSONArray(Settings.sourcePrefs["${RADIO_CUSTOM_ID}.stations"] ?: "[]").length() > 0 }
            .getOrDefault(false)

    fun refreshRadio() = rebuildEntries()
    fun setRadioEnabled(enabled: Boolean) {
        Settings.radioEnabled = enabled; Settings.save(); rebuildEntries()
    }

    /**
     * Removing first avoids duplicate ids. loggedIn only counts when enabled is true: (false,
     * true) leaves the id in neither set.
     */
    fun setCloudState(entry: SourceEntry, enabled: Boolean, loggedIn: Boolean) {
        Settings.cloudEnabled.remove(entry.id); Settings.cloudLoggedIn.remove(entry.id)
        if (enabled) Settings.cloudEnabled.add(entry.id)
        if (enabled && loggedIn) Settings.cloudLoggedIn.add(entry.id)
        Settings.save(); rebuildEntries()
    }

    /** 用插件源和可见的内置源，按自定义顺序重建条目列表。 */
    private fun rebuildEntries() {
        // Ids missing from the saved order sort as Int.MAX_VALUE, and sortedBy is stable, so they
        // trail in plugin-then-built-in order. For example, order [b, a] with entries a, b, c
        // yields b, a, c.
        val order = Settings.sourceOrder
        entries.clear()
        entries.addAll(
            (plugins.flatMap { it.entries } + cloud.filter { isCloudVisible(it) })
                .sortedBy { order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } },
        )
    }

    /**
     * Folders are sorted by name, so the winner among duplicate source ids does not depend on
     * listFiles order. Each failure is recorded as folder name to message, or to the exception
     * class name when there is no message.
     */
    suspend fun reload() {
        val fails = mutableListOf<Pair<String, String>>()
        val engines = withContext(Dispatchers.IO) {
            (dir.listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: emptyList()).mapNotNull { d ->
                runCatching { PluginEngine(d, env) }
                    .onFailure { AppLog.e("加载插件 ${d.name} 失败", it) }
                    .onFailure { fails += d.name to (it.message ?: it.javaClass.simpleName) }
                    .getOrNull()
            }
        }
        // Built-in plugins are unpacked only while cloud is empty, so later reloads reuse them; if
        // none loaded, the next reload tries again.
        if (cloud.isEmpty()) cloud += withContext(Dispatchers.IO) { loadBuiltin() }.flatMap { it.sources }.map { SourceEntry(it) }
        // 每个源 id 只保留一次，内置源优先，其余按插件顺序
        val seen = HashSet(cloud.map { it.id })
        plugins.clear(); plugins += engines.map { e ->
            val kept = e.sources.filter { seen.add(it.id) }
            LoadedPlugin(e, kept.map { SourceEntry(it) })
        }
        // Entries are rebuilt before errors is replaced and loaded is set, so anything reacting to
        // loaded sees the new list.
        rebuildEntries()
        errors.clear(); errors += fails
        loaded = true
        AppLog.i("已加载 ${entries.size} 个源，${fails.size} 个错误")
    }

    fun setEnabled(entry: SourceEntry, value: Boolean) {
        // Entries are not rebuilt; the flag lives on the entry, and the id is moved between the
        // enabled and disabled sets.
        entry.enabled = value
        if (value) {
            Settings.disabledSources.remove(entry.id)
            Settings.enabledSources.add(entry.id)
        } else {
            Settings.enabledSources.remove(entry.id)
            Settings.disabledSources.add(entry.id)
        }
        Settings.save()
    }
    /**
     * Moves by position, not by move's same-group step, so an entry at index 1 under another
     * group's entry still goes to the top. At the top nothing happens.
     */
    fun moveToTop(entry: SourceEntry) {
        val i = entries.indexOf(entry)
        // Only visible entries are saved, so ids of hidden built-in sources drop out of
        // sourceOrder and sort last when they reappear.
        if (i > 0) { entries.add(0, entries.removeAt(i)); Settings.sourceOrder = entries.map { it.id }; Settings.save() }
    }

    fun addGroup(name: String): Boolean {
        // Names are trimmed. Blank or existing names return false without saving.
        val n = name.trim()
        if (n.isEmpty() || n in Settings.groups) return false
        Settings.groups.add(n); Settings.save(); return true
    }

    /**
     * The group keeps its position in the list, and its collapsed state and member sources move to
     * the new name. Renaming to the same name returns false, because that name already exists.
     */
    fun renameGroup(old: String, name: String): Boolean {
        val i = Settings.groups.indexOf(old); val n = name.trim()
        if (i < 0 || n.isEmpty() || n in Settings.groups) return false
        Settings.groups[i] = n
        if (Settings.collapsedGroups.remove(old)) Settings.collapsedGroups.add(n)
        // filterValues builds a separate map, so sourceGroups can be changed inside forEach
        // without iterating the map being changed.
        Settings.sourceGroups.filterValues { it == old }.keys.forEach { Settings.sourceGroups[it] = n }
        Settings.save(); return true
    }

    fun deleteGroup(name: String) {
        Settings.groups.remove(name); Settings.collapsedGroups.remove(name)
        // Member sources become ungrouped; the sources themselves stay.
        Settings.sourceGroups.filterValues { it == name }.keys.forEach { Settings.sourceGroups.remove(it) }
        Settings.save()
    }

    fun toggleGroupCollapsed(name: String) {
        // remove returns true only if the group was collapsed, so one call flips the state either
        // way.
        if (!Settings.collapsedGroups.remove(name)) Settings.collapsedGroups.add(name)
        Settings.save()
    }

    /**
     * Any delta works if the target index is in range. For example, groups [A, B, C] with
     * moveGroup(C, -1) gives i=2, j=1 and the result [A, C, B].
     */
    fun moveGroup(name: String, delta: Int) {
        val i = Settings.groups.indexOf(name); val j = i + delta
        if (i < 0 || j !in Settings.groups.indices) return
        Settings.groups.add(j, Settings.groups.removeAt(i)); Settings.save()
    }

    fun setGroup(entry: SourceEntry, name: String?) {
        // Null or blank clears the source's group. An unknown name is appended to groups first.
        val n = name?.trim().orEmpty()
        if (n.isEmpty()) Settings.sourceGroups.remove(entry.id)
        else { if (n !in Settings.groups) Settings.groups.add(n); Settings.sourceGroups[entry.id] = n }
        Settings.save()
    }

    fun move(entry: SourceEntry, delta: Int) {
        val i = entries.indexOf(entry)
        if (i < 0 || delta == 0) return
        // A delta of ±1 jumps to the nearest entry in the same group, skipping others. For
        // example, [x(g1), y(g2), z(g1)] with move(z, -1) scans 1, then 0, so j=0 and the result
        // is [z, x, y]. If no such neighbour exists, nothing changes; other deltas are plain
        // offsets.
        val j = when (delta) {
            -1 -> (i - 1 downTo 0).firstOrNull { entries[it].group == entry.group } ?: return
            1 -> (i + 1..entries.lastIndex).firstOrNull { entries[it].group == entry.group } ?: return
            else -> i + delta
        }
        if (j !in entries.indices) return
        entries.add(j, entries.removeAt(i)); Settings.sourceOrder = entries.map { it.id }; Settings.save()
    }

    /** 从 zip 插件包安装插件。成功返回插件名。 */
    suspend fun importZip(input: InputStream, fileName: String): String {
        val name = withContext(Dispatchers.IO) {
            // The stage is wiped before use and again in finally, so a failed import leaves no
            // files behind.
            val stage = File(cacheDir, "plugin-import").apply { deleteRecursively(); mkdirs() }
            try {
                unzip(input, stage)
                // 若包内只有一个顶层目录，以它为插件根目录。
                var root = stage
                val children = stage.listFiles().orEmpty()
                if (children.size == 1 && children[0].isDirectory) root = children[0]
                val engine = PluginEngine(root, env)
                // Without a manifest name PluginEngine names the plugin after its folder, here the
                // stage, so that name counts as blank.
                val named = engine.name.takeIf { it != stage.name }
                // Runs of path characters, quotes or whitespace become "_". For example, "My
                // Plugin.zip" with no manifest name gives "My_Plugin". "." and ".." become
                // "plugin" so target stays inside dir.
                val folder = named.orEmpty().ifBlank { fileName.substringBeforeLast('.') }
                    .replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").ifBlank { "plugin" }
                    .let { if (it == "." || it == "..") "plugin" else it }
                val target = File(dir, folder)
                // An installed plugin with the same folder name is replaced. If renameTo returns
                // false, the tree is copied instead, and finally removes the staged copy.
                target.deleteRecursively()
                if (!root.renameTo(target)) root.copyRecursively(target, overwrite = true)
                // Returns the manifest name if there is one, otherwise the folder name.
                named ?: folder
            } finally {
                stage.deleteRecursively()
            }
        }
        reload()
        return name
    }

    /** 将 zip 解压到 [target]，跳过越过 [target] 的路径。 */
    private fun unzip(input: InputStream, target: File) {
        // The trailing separator stops a sibling such as "plugin-import2" from passing the prefix
        // test.
        val root = target.canonicalPath + File.separator
        var fileCount = 0
        var total = 0L
        ZipInputStream(input.buffered()).use { zip ->
            while (true) {
                val e = zip.nextEntry ?: break
                if (e.isDirectory) continue
                val out = File(target, e.name.replace('\\', '/'))
                if (!out.canonicalPath.startsWith(root)) continue // zip 路径遍历防护
                out.parentFile?.mkdirs()
                out.outputStream().use { dst ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = zip.read(buf); if (n < 0) break
                        total += n
                        // The 32 MB cap counts uncompressed bytes across all entries and throws
                        // mid-file, leaving partial files for the caller's cleanup.
                        if (total > 32 * 1024 * 1024) throw PluginException("插件包太大（超过 32 MB）")
                        dst.write(buf, 0, n)
                    }
                }
                fileCount++
            }
        }
        // Also thrown when every entry was a directory or was skipped.
        if (fileCount == 0) throw PluginException("不是有效的 zip 插件包")
    }

    /** 从 URL 下载 zip 插件包并安装。 */
    suspend fun importFromUrl(url: String): String {
        val bytes = withContext(Dispatchers.IO) {
            Http.execute(url).use { res ->
                if (!res.isSuccessful) throw PluginException("下载失败：HTTP ${res.code}")
                // The whole body is held in memory; a null body becomes empty and fails the
                // signature check below.
                res.body?.bytes() ?: byteArrayOf()
            }
        }
        // Checks for the "PK" signature that zip files start with.
        if (bytes.size < 2 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) {
            throw PluginException("下载的文件不是 zip 插件包")
        }
        // Drops the query and keeps the last segment, so a path ending "/pkg/foo.zip?v=2" gives
        // "foo.zip"; importZip uses it only as a fallback folder name.
        val name = url.substringBefore('?').substringAfterLast('/').ifBlank { "plugin.zip" }
        return importZip(ByteArrayInputStream(bytes), name)
    }

    suspend fun delete(plugin: LoadedPlugin) {
        // Only the folder is removed; reload then rebuilds plugins, entries and errors without it.
        withContext(Dispatchers.IO) { plugin.engine.dir.deleteRecursively() }
        reload()
    }
}
