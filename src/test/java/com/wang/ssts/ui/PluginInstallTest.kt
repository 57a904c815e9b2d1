/*
 * Imports plugin zips through the 插件 tab and through Plugins.importZip and checks what gets
 * listed, refused and deleted. A file import answers the document picker with a file URI; URL
 * imports fetch from a MockWebServer, which @After shuts down even if the test fails. Zips are
 * built in memory, one of them by re-rooting TestPlugin's zip under a single top-level folder. The
 * steps share state: the plugin installed by URL must stay listed through the refused imports and
 * the direct calls. The 1000 dp screen height keeps the rows the test looks for within the visible
 * area.
 */
package com.wang.ssts.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.plugin.PluginException
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.routes
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import kotlinx.coroutines.runBlocking
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 插件 tab imports a plugin zip from a file and from a URL, lists it with its sources, deletes it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PluginInstallTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)
    /**
     * One server per test instance; stop() shuts it down after each test.
     */
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun shown(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 s because imports and deletes finish asynchronously.
     */
    private fun waitShown(text: String) = rule.waitUntil(10_000) { shown(text) }

    /** A zip of [entries] (name to text). */
    private fun zip(entries: Map<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()

    /** The test plugin's files inside one top-level [folder]. */
    private fun wrapped(folder: String): ByteArray {
        val files = mutableMapOf<String, String>()
        // Copies every entry under "<folder>/", decoding each as text, so the resulting zip has a
        // single top-level folder that import must still accept.
        ZipInputStream(TestPlugin.zip().inputStream()).use { z ->
            while (true) { val e = z.nextEntry ?: break; files["$folder/${e.name}"] = z.readBytes().decodeToString() }
        }
        return zip(files)
    }

    /**
     * Types the server's full URL for the path into the dialog's only text field and starts the
     * import.
     */
    private fun importUrl(path: String) {
        rule.onNodeWithText("从 URL 添加").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(server.url(path).toString())
        rule.onNodeWithText("导入").performClick()
    }

    @Test
    fun importFromFileAndUrlListAndDelete() {
        rule.waitUntil(10_000) { Plugins.loaded }
        // Matching Role.Tab picks the tab itself rather than another node with the same text.
        rule.onNode(hasText("插件") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        rule.onNodeWithText("还没有导入插件", substring = true).assertExists()

        // The system document picker: its answer is the chosen file, handed back as the activity result.
        val file = File(rule.activity.cacheDir, "testplugin.zip").apply { writeBytes(TestPlugin.zip()) }
        rule.onNodeWithText("导入 zip").performClick()
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // Answering the picker with a file URI stands in for the user's choice; the app reads the
        // zip from it.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitShown("测试插件  v1.0")
        rule.onNodeWithText("test · 2 个源").assertExists()
        rule.onNodeWithText("测试甲").assertExists()
        rule.onNodeWithText("测试乙").assertExists()

        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("确定删除插件「测试插件」吗？").assertExists()
        // The text match hits the confirm dialog's 删除 button, not the icon described by the same
        // word.
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(10_000) { !shown("测试插件") }
        assertTrue(!shown("测试甲") && Plugins.entries.isEmpty())

        // A plugin folder that no longer loads is listed with its error after the next load.
        File(rule.activity.filesDir, "plugins/坏插件").apply { mkdirs() }.resolve("x.js").writeText("var x = 1;")
        // Any path not in this map, such as /p/missing.zip, gets a 404 from the routed server,
        // used below.
        server.routes(mapOf(
            "/p/plugin.zip" to { MockResponse().setBody(Buffer().write(wrapped("testplugin"))) },
            "/p/empty.zip" to { MockResponse().setBody(Buffer().write(zip(mapOf("readme.txt" to "x")))) },
            "/p/page" to { MockResponse().setBody("<html>不是插件</html>") },
        ))
        importUrl("/p/plugin.zip")
        waitShown("测试插件  v1.0")
        rule.onNodeWithText("测试甲").assertExists()
        // The 坏插件 folder written straight into filesDir/plugins has a script that never calls
        // registerSource, and it shows with that error once the URL import has reloaded plugins.
        rule.onNodeWithText("坏插件：插件没有注册任何源（registerSource）").assertExists()

        // Refused imports say why and leave the installed plugin alone.
        importUrl("/p/empty.zip")
        waitShown("导入失败：插件包里没有找到脚本（需要 manifest.json 或 .js 文件）")
        importUrl("/p/page")
        waitShown("导入失败：下载的文件不是 zip 插件包")
        importUrl("/p/missing.zip")
        waitShown("导入失败：下载失败：HTTP 404")
        // After three refused imports, the installed plugin is still listed with both of its
        // sources, in order.
        assertTrue(shown("测试插件  v1.0") && Plugins.entries.map { it.id } == listOf("test-a", "test-b"))

        // Calls the importer directly, blocking until it returns the name the plugin was installed
        // under.
        fun import(bytes: ByteArray, name: String) = runBlocking { Plugins.importZip(bytes.inputStream(), name) }
        // Without a manifest name the plugin is named after its zip file.
        val script = "registerSource({ id: 'bare', search: function () { return {books: []}; } });"
        // With no manifest name the zip's file name is used: ".zip" dropped and the space
        // replaced, so "My Plugin.zip" becomes "My_Plugin".
        assertEquals("My_Plugin", import(zip(mapOf("a.js" to script)), "My Plugin.zip"))
        // The plugin name and its folder name both come from that name, and the new plugin is
        // listed before 测试插件.
        assertEquals(listOf("My_Plugin", "测试插件"), Plugins.plugins.map { it.engine.name })
        assertEquals(listOf("My_Plugin", "测试插件"), Plugins.plugins.map { it.engine.dir.name })
        // Paths leaving the plugin folder are not unpacked; a zip of nothing else is refused.
        val e = assertThrows(PluginException::class.java) { import(zip(mapOf("../../evil.js" to script)), "evil.zip") }
        // The only entry's path leaves the plugin folder, so nothing is unpacked and the zip is
        // refused as not a plugin package.
        assertEquals("不是有效的 zip 插件包", e.message)
    }
}
