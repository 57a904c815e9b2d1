/*
 * Drives the 搜索 tab of the running app against a MockWebServer and checks the result list's
 * summary line, chips and error lines. Two test sources answer from the shared routes map: 甲 with
 * JSON, and 乙 with HTML that gives a second page. Later steps replace map entries and lower
 * Settings.searchTimeoutSeconds, so each check depends on the answers set before it. The history
 * checks depend on every keyword searched earlier.
 */
package com.wang.ssts.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.wang.ssts.routes
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Settings
import android.os.Looper
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Search all sources on 搜索. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SearchTest {
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * HostRule is the outer rule, so it is set up before the activity launches and torn down after
     * the activity closes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)
    val server = MockWebServer()
    /**
     * Keys are request paths, with the query string included when one exact request is meant; each
     * value builds a new MockResponse on every call.
     */
    val routes = mutableMapOf<String, () -> MockResponse>()

    private fun search(word: String) {
        // hasSetTextAction must match exactly one node, the search field, or onNode fails.
        rule.onNode(hasSetTextAction()).performTextInput(word)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    private fun clear() = rule.onNode(hasContentDescription("清空")).performClick()

    @Test
    fun searchesAllSources() {
        server.routes(routes)
        routes["/a/search"] = json("""{"books":[{"bookUrl":"/a/1","title":"甲一"},{"bookUrl":"/a/2","title":"甲二"}]}""")
        routes["/b/search"] = html("""<div class="book"><a href="/b/1">乙一</a><img src="/c/1.jpg"></div><span id="pages">2</span>""")
        // Only this exact query, page 2 of 乙, matches this key; the first 乙 answer gives 2 pages.
        routes["/b/search?q=%E4%B8%89%E4%BD%93&page=2"] = html("""<div class="book"><a href="/b/2">乙二</a><img src="/c/2.jpg"></div>""")
        TestPlugin.install(server)
        rule.tab("搜索")
        rule.waitText("聚合搜索")
        search("三体")
        // page 2 of 乙 loads as the end of the list shows
        rule.waitText("共 4 个结果，来自 2 个源")
        // The 4 results are 甲一 and 甲二 from 甲, then 乙一 from page 1 and 乙二 from page 2 of 乙.
        listOf("甲一", "甲二", "乙一", "乙二", "全部 (4)", "测试甲 (2)").forEach { rule.onNode(hasText(it, substring = true)).assertExists() }
        rule.click("测试乙 (2)")
        rule.onNode(hasText("甲一")).assertDoesNotExist()
        rule.onNode(hasText("乙一", substring = true)).assertExists()

        // the keyword went into the history; picking it searches again
        clear()
        rule.click("三体")
        rule.waitText("共 4 个结果，来自 2 个源")

        // a source that fails or times out is reported; the other's books still show
        clear()
        routes["/a/search"] = { MockResponse().setResponseCode(500) }
        search("四体")
        // 甲 now answers 500, so the one result counted is 乙一.
        rule.waitText("共 1 个结果，来自 1 个源，1 个源失败")
        rule.onNode(hasText("乙一", substring = true)).assertExists()
        clear()
        Settings.searchTimeoutSeconds = 1
        // Each request gets a fresh empty page whose headers wait 4 s, longer than the 1 s
        // timeout.
        routes["/b/search"] = html("").let { r -> { r().setHeadersDelay(4, TimeUnit.SECONDS) } }
        search("五体")
        rule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the host's clock passes the timeout
        // Both sources fail: 甲 still answers 500, and 乙 times out.
        rule.waitText("共 0 个结果，来自 0 个源，2 个源失败", ms = 15_000)
        rule.onNode(hasText("测试甲：HTTP 500", substring = true)).assertExists()
        rule.onNode(hasText("测试乙：超时", substring = true)).assertExists()

        // clearing the history
        clear()
        listOf("三体", "四体", "五体").forEach { rule.onNode(hasText(it)).assertExists() }
        rule.click("清空")
        rule.waitText("聚合搜索")
        assertTrue(Settings.searchHistory.isEmpty())
    }
}
