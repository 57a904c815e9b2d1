/*
 * Browses the 发现 screen of two fake sources whose routes are swapped between steps. The steps are:
 * a login prompt for a 401, menus and tabs, infinite scroll that stops at the last page, the
 * grid/list toggle, retry on a failing tab, search inside a source, switching sources, and a
 * search that needs a site check. The login page and the check page open in a WebView.
 * Robolectric's shadow exposes the URL each page loaded. Each route is replaced before the step
 * that needs it, because closing those pages reloads or searches again.
 */
package com.wang.ssts.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Settings
import com.wang.ssts.routes
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Browse a source on 发现 (with its login and verification prompts). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class DiscoverTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)
    val server = MockWebServer()
    /**
     * Shared with the server; replacing an entry changes what the next request to that path
     * returns.
     */
    val routes = mutableMapOf<String, () -> MockResponse>()

    @Test
    fun browsesASource() {
        server.routes(routes)
        // A 401 for the menus is what makes the screen show 未登录 and 去登录.
        routes["/a/menus"] = { MockResponse().setStatus("HTTP/1.1 401 请先登录") }
        TestPlugin.install(server)
        rule.tab("发现")
        // The site wants a login: the login page opens, and closing it reloads the source.
        rule.waitText("未登录")
        rule.click("去登录")
        rule.waitText("测试甲 · 登录")
        // The shadow WebView records the last URL it loaded, here the source's login page.
        assertEquals("http://127.0.0.1/login", shadowOf(rule.webView()).lastLoadedUrl)
        // The menus are replaced before the login page closes, so the reload it triggers finds
        // groups 分类 and 排行.
        routes["/a/menus"] = json("""[{"title":"分类","tabs":[{"title":"新书","url":"/a/new1"},{"title":"完结","url":"/a/end"}]},
            {"title":"排行","tabs":[{"title":"总榜","url":"/a/top"}]}]""")
        // Page 1 holds 20 books titled 甲书1 to 甲书20, with totalPage 2 and a nextUrl for page 2.
        val page1 = (1..20).joinToString(",") { """{"bookUrl":"/a/b$it","title":"甲书$it"}""" }
        routes["/a/new1"] = json("""{"books":[$page1],"currentPage":1,"totalPage":2,"nextUrl":"/a/new2"}""")
        // Page 2 reports itself as page 2 of 2 yet still gives a nextUrl; the later check shows
        // that URL is never requested.
        routes["/a/new2"] = json("""{"books":[{"bookUrl":"/a/b21","title":"甲书二"}],"currentPage":2,"totalPage":2,"nextUrl":"/a/new3"}""")
        rule.onNode(hasContentDescription("返回")).performClick()
        rule.waitText("甲书1")
        listOf("分类", "排行", "新书", "完结").forEach { rule.onNode(hasText(it)).assertExists() }

        // The next page loads when the end of the grid scrolls into view; page 2 of 2 is the last.
        val grid = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)
        rule.onNode(hasText("甲书二")).assertDoesNotExist()
        // Index 20 lies one past the 20 books of page 1, bringing the end of the grid into view.
        rule.onNode(grid).performScrollToIndex(20)
        rule.waitText("甲书二")
        var page3 = false
        // The flag records any request for page 3; a second scroll to the end must leave it false.
        routes["/a/new3"] = { page3 = true; MockResponse() }
        rule.onNode(grid).performScrollToIndex(20)
        rule.waitForIdle()
        assertFalse(page3)

        // list layout, saved
        rule.onNode(hasContentDescription("列表")).performClick()
        rule.onNode(hasContentDescription("网格")).assertExists()
        // The layout choice is stored in Settings.discoverList.
        assertTrue(Settings.discoverList)

        // a failing tab shows retry, which loads it again
        routes["/a/top"] = { MockResponse().setResponseCode(500) }
        rule.click("排行")
        rule.waitText("加载失败")
        routes["/a/top"] = json("""{"books":[{"bookUrl":"/a/b9","title":"榜首书"}]}""")
        rule.click("重试")
        rule.waitText("榜首书")

        // search inside the source
        routes["/a/search"] = json("""{"books":[{"bookUrl":"/a/b5","title":"搜到的书"}],"totalPage":1}""")
        rule.onNode(hasContentDescription("在这个源里搜索")).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("三体")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitText("搜到的书")

        // another source from the picker; its empty search offers the site's check, and closing
        // the check page searches again
        routes["/b/list/new"] = html("""<div class="book"><a href="/b/book/1">乙书</a><img src="/c/1.jpg"></div>""")
        rule.onNode(hasContentDescription("切换听书源")).performClick()
        rule.click("测试乙")
        rule.waitText("乙书")
        assertEquals("test-b", Settings.lastDiscoverSource) // the next start opens it
        // A search page with no books is what brings up 可能需要验证 and 去验证.
        routes["/b/search"] = html("<p>请先验证</p>")
        rule.onNode(hasContentDescription("在这个源里搜索")).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("三体")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitText("可能需要验证")
        rule.click("去验证")
        rule.waitText("测试乙 · 搜索验证")
        // The check page loads the source's verify URL carrying the same encoded query.
        assertEquals(server.url("/b/verify?q=%E4%B8%89%E4%BD%93").toString(), shadowOf(rule.webView()).lastLoadedUrl)
        // The result is replaced before the check page closes, so the repeat search finds the
        // book.
        routes["/b/search"] = html("""<div class="book"><a href="/b/book/2">验证后的书</a><img src="/c/2.jpg"></div>""")
        rule.onNode(hasContentDescription("返回")).performClick()
        rule.waitText("验证后的书")
    }
}
