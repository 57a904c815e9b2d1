/*
 * Checks that search-result covers load through the app's image loader with the source's request
 * headers, and that failed covers keep the placeholder. The dispatcher records each request's
 * headers by path in a concurrent map, because requests arrive on server threads while the test
 * thread reads the map. Two covers succeed with PNG bytes. One cover URL gets a 404 and one
 * returns HTML instead of an image. The asserts then check which placeholder letters remain, and
 * check the Referer, User-Agent and X-Source headers of the recorded requests.
 */
package com.wang.ssts.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Settings
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Covers through the app's image loader, with the plugin's cover headers and coverLink. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class CoverTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)
    val server = MockWebServer()
    /**
     * Last headers seen per request path, written from MockWebServer's threads.
     */
    val seen = ConcurrentHashMap<String, Headers>()
    /**
     * Bytes served as image/png for the two covers that should load.
     */
    val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")

    @Test
    fun coversCarryTheSourceHeadersAndFallBackToThePlaceholder() {
        val routes = mapOf(
            "/a/search" to json("""{"books":[{"bookUrl":"/a/1","title":"好书","coverUrl":"/c/a.png"},
                {"bookUrl":"/a/2","title":"坏书","coverUrl":"/c/none.png"}]}"""),
            "/b/search" to html("""<div class="book"><a href="/b/1">乙书</a><img src="/c/b.png"></div>
                <div class="book"><a href="/b/2">页书</a><img src="/c/page.png"></div>"""),
            "/c/a.png" to { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)) },
            "/c/b.png" to { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)) },
            "/c/page.png" to html("<p>防盗链</p>"),
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                seen[path] = request.headers
                // Paths without a route, such as /c/none.png, get a 404.
                return routes[path]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        TestPlugin.install(server)
        rule.tab("搜索")
        rule.onNode(hasSetTextAction()).performTextInput("三体")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitText("好书")

        // loaded covers replace the placeholder (the title's first letter); failed ones keep it
        rule.waitUntil(10_000) { listOf("好", "乙").all { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isEmpty() } }
        // Both failing URLs must have been requested before their placeholders are checked;
        // otherwise a letter could still show only because its load had not started.
        rule.waitUntil(10_000) { seen.containsKey("/c/none.png") && seen.containsKey("/c/page.png") }
        rule.waitForIdle()
        listOf("坏", "页").forEach { rule.onNode(hasText(it)).assertExists() }

        val base = server.url("/").toString()
        // Each source's cover request carries that source's base path as Referer: base + a/ for
        // the first source and base + b/ for the second.
        assertEquals(base + "a/", seen["/c/a.png"]!!["Referer"])
        assertEquals(base + "b/", seen["/c/b.png"]!!["Referer"])
        assertEquals(Settings.mobileUA, seen["/c/b.png"]!!["User-Agent"])
        // The first source's cover request carries no X-Source header.
        assertNull(seen["/c/a.png"]!!["X-Source"])
    }
}
