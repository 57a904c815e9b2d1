/*
 * Imports the host.js plugin from test resources and runs its checks. Each check is reached
 * through bookDetail with a check name, and its JSON result comes back in the intro field. A
 * MockWebServer dispatcher answers a few fixed paths: it echoes request details, sets a cookie,
 * returns text, redirects, and otherwise answers 404. This lets the script's HTTP, HTML, storage,
 * codec, reporting and error calls be compared with known values. The source's base URL goes into
 * sourcePrefs before the import, and the plugin zip is built in memory from the script bytes.
 */
package com.wang.ssts.plugin

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.core.AppLog
import com.wang.ssts.core.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The host calls of src/test/resources/hostplugin/host.js give the script the results it returns. */
@RunWith(RobolectricTestRunner::class)
class HostApiTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Serialises what the script sent (method, body, User-Agent, Cookie, X-Test) so the script can
     * hand it back in its result; a header that is absent leaves its key unset.
     */
    private fun echo(r: RecordedRequest) = JSONObject().put("method", r.method).put("body", r.body.readUtf8())
        .put("ua", r.getHeader("User-Agent")).put("cookie", r.getHeader("Cookie")).put("test", r.getHeader("X-Test")).toString()

    @Test
    fun hostCallsGiveTheScriptTheirResults() {
        // One dispatcher serves every check; paths outside the four listed get a 404 with body
        // "nope", which the fetch, status and failed checks rely on.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                return when (url.encodedPath) {
                    "/h/echo" -> MockResponse().setBody(echo(request))
                    "/h/login" -> MockResponse().addHeader("Set-Cookie", "sid=s1; Path=/")
                    "/h/text" -> MockResponse().setBody("t" + url.queryParameter("n"))
                    "/h/redirect" -> MockResponse().setResponseCode(302).addHeader("Location", "/h/text?n=9")
                    else -> MockResponse().setResponseCode(404).setBody("nope")
                }
            }
        }
        // The trailing slash is dropped; the finalUrl and abs asserts build their expected URLs as
        // base plus a path starting with /.
        val base = server.url("/").toString().removeSuffix("/")
        Settings.sourcePrefs["test-host.baseUrl"] = base
        // The import starts only after Plugins reports that it has finished loading.
        rule.waitUntil(10_000) { Plugins.loaded }
        val script = File(requireNotNull(javaClass.getResource("/hostplugin/host.js")).toURI()).readBytes()
        // host.js becomes the single entry of an in-memory zip; use closes the ZipOutputStream,
        // which writes the zip's directory before toByteArray reads the bytes.
        val zip = ByteArrayOutputStream().also { ZipOutputStream(it).use { z -> z.putNextEntry(ZipEntry("host.js")); z.write(script) } }
        runBlocking { Plugins.importZip(zip.toByteArray().inputStream(), "hostplugin.zip") }
        val source = Plugins.find("test-host")!!.source
        // The check name selects what the script does; the result is read from the intro of the
        // returned detail and parsed as JSON.
        fun run(check: String) = JSONObject(source.bookDetail(check, true, true).intro)

        val http = run("http")
        val echo = http.getJSONObject("echo")
        // The Cookie header carries sid=s1 from the login response plus a=2; the GET goes out with
        // the mobile UA, while the POST below uses the desktop UA.
        assertEquals(listOf("GET", "1", "sid=s1; a=2", Settings.mobileUA),
            listOf(echo.getString("method"), echo.getString("test"), echo.getString("cookie"), echo.getString("ua")))
        val post = http.getJSONObject("post")
        assertEquals(listOf("POST", "k=值", Settings.desktopUA), listOf(post.getString("method"), post.getString("body"), post.getString("ua")))
        assertEquals("sid=s1", http.getString("cookies"))
        // Three requests in order, with null in the middle for the one that produced no text.
        assertEquals("""["t1",null,"t2"]""", http.getJSONArray("all").toString())
        // fetch hands back a 404 as a status and body instead of failing, unlike the failed check
        // further down.
        assertEquals(404 to "nope", http.getJSONObject("fetch").let { it.getInt("status") to it.getString("body") })
        assertEquals(404, http.getInt("status"))
        assertEquals("$base/h/text?n=9", http.getString("finalUrl"))

        val html = run("html")
        assertEquals("""["一","二"]""", html.getJSONArray("texts").toString())
        // hrefs keep their raw form; abs resolves them, the relative one against $base/dir/ and
        // the scheme-relative one with https.
        assertEquals(listOf("p/1", "//cdn.test/2"), html.getJSONArray("hrefs").let { a -> List(2) { a.getString(it) } })
        assertEquals(listOf("$base/dir/p/1", "https://cdn.test/2"), html.getJSONArray("abs").let { a -> List(2) { a.getString(it) } })
        assertEquals(listOf(true, "三"), listOf(html.getBoolean("parent"), html.getString("own")))
        // A selector that matches nothing gives false and an empty string.
        assertEquals("""[false,""]""", html.getJSONArray("missing").toString())

        val store = run("store")
        // A removed key reads back as empty, and afterwards the prefs map holds no test-host.k
        // entry.
        assertEquals(listOf("v1", "", "缓存"), listOf(store.getString("set"), store.getString("removed"), store.getString("cache")))
        assertTrue(store.getDouble("age") >= 0 && !Settings.sourcePrefs.containsKey("test-host.k"))
        // Lookups of absent values give null and -1.
        assertEquals("[null,-1]", store.getJSONArray("none").toString())
        // The cache file stays inside the source's cache folder.
        assertEquals(1, File(rule.activity.cacheDir, "sources/test-host").list()!!.size)

        val codec = run("codec")
        // Each expected output pairs by position with the key mapped after it.
        assertEquals(listOf("900150983cd24fb0d6963f7d28e17f72", "5Lit5paH", "中文", "???a", "<a> &"),
            listOf("md5", "b64", "unb64", "urlsafe", "html").map { codec.getString(it) })
        // The uuid must be lowercase hex in the 8-4-4-4-12 form.
        assertTrue(codec.getString("uuid").matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))

        // Progress shows under the source on the 插件 tab; the log line and the toast reach the user.
        run("report")
        // The progress text only shows on the 插件 tab, so the tab is opened first; the toast text
        // may appear later, hence the wait.
        rule.onNode(hasText("插件") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        rule.onNodeWithText("进行中").assertExists()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("你好")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(AppLog.lines.any { it.endsWith("[宿主接口] 记一笔") })

        // A script error is the source's error text: a thrown Error's message, a failed request's
        // reason, a script fault with its place.
        fun error(check: String) = assertThrows(PluginException::class.java) { run(check) }.message!!
        assertEquals("站点改版了", error("thrown"))
        assertTrue(error("failed").startsWith("HTTP 404"))
        // The fault text must name the undefined identifier and end with the script file and
        // position in full-width parentheses.
        assertTrue(error("typo").let { "nothing" in it && it.endsWith("（host.js:61）") })
    }
}
