/*
 * Walks a book from search to detail to playback with two fake sources served by one
 * MockWebServer: a JSON source under /a and an HTML source under /b. Routes live in a mutable map
 * shared with the server, so a later step can swap a response to turn a failure into success or to
 * add a slow page. Along the way the test checks several behaviours: retry after a 500, the
 * per-book intro skip, episode filtering and reversed order, starting playback past the intro,
 * favouriting, cross-source search for the cleaned title, and a paged episode list whose first
 * page shows before the rest.
 */
package com.wang.ssts.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.wang.ssts.routes
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.player.Player
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Open a book found on 搜索. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class BookDetailTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)
    val server = MockWebServer()
    /**
     * Keyed by path plus query; replacing an entry between steps is how the test changes what a
     * later request returns.
     */
    val routes = mutableMapOf<String, () -> MockResponse>()

    /**
     * Y position of the first node with this text in root coordinates; comparing two tops shows
     * their order in the list.
     */
    private fun top(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top
    private fun menu(item: String) {
        rule.onNode(hasContentDescription("更多")).performClick()
        rule.click(item)
    }

    @Test
    fun opensABook() {
        server.routes(routes)
        // The key is the percent-encoded query as typed, page 1; the /b route answers the later
        // search for the cleaned title.
        routes["/a/search?q=%E4%B8%89%E4%BD%93&page=1"] = json("""{"books":[{"bookUrl":"/a/book1","title":"甲书"}]}""")
        routes["/b/search?q=%E7%94%B2%E4%B9%A6&page=1"] = html("""<div class="book"><a href="/b/book/1">乙书</a><img src="/c/1.jpg"></div>""")
        // The first detail fetch fails, so the screen shows its error and 重试.
        routes["/a/book1"] = { MockResponse().setResponseCode(500) }
        TestPlugin.install(server)
        rule.tab("搜索")
        rule.onNode(hasSetTextAction()).performTextInput("三体")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitText("甲书")
        rule.click("甲书")
        rule.waitText("加载失败：", substring = true)
        // The [完结] and （有声） markers are stripped for the cross-source search, which looks for 甲书,
        // while the shelf keeps the full title.
        routes["/a/book1"] = json("""{"title":"[完结]甲书（有声）","author":"刘慈欣","intro":"<p>简介</p>",
            "episodes":[{"title":"第1集","url":"/a/e1"},{"title":"第2集","url":"/a/e2"},{"title":"第3集","url":"/a/e3"}]}""")
        rule.click("重试")
        rule.waitText("共 3 集")
        listOf("刘慈欣", "简介").forEach { rule.onNodeWithText(it).assertExists() }

        // skip this book's intro; filter, then reverse the order
        menu("跳过片头片尾")
        // A 30-second intro skip saved for this book makes the later play start at 30_000 ms.
        rule.onNode(hasText("片头（秒）") and hasSetTextAction()).performTextReplacement("30")
        rule.click("保存")
        rule.onNode(hasText("筛选章节") and hasSetTextAction()).performTextInput("2")
        rule.onNodeWithText("第1集").assertDoesNotExist()
        rule.onNodeWithText("第2集").assertExists()
        // Clearing the filter restores all three episodes before their order is compared.
        rule.onNode(hasText("筛选章节") and hasSetTextAction()).performTextReplacement("")
        assertTrue(top("第1集") < top("第3集"))
        menu("倒序排列")
        assertTrue(top("第3集") < top("第1集"))

        // play an episode, which starts after the intro; favourite
        rule.click("第2集")
        assertEquals("第2集", Player.currentEpisode?.title)
        assertEquals("/a/book1", Player.book?.bookUrl)
        assertEquals(30_000L, Player.positionMs)
        rule.onNode(hasContentDescription("加入书架")).performClick()
        rule.onNode(hasContentDescription("移出书架")).assertExists()

        // search the other sources for the cleaned title: 乙 has it too
        menu("搜索其他来源")
        rule.waitText("乙书")
        rule.onNode(hasSetTextAction() and hasText("甲书")).assertExists()
        rule.tab("书架")
        rule.waitText("[完结]甲书（有声）")

        // a paged episode list shows its first page while the others load
        routes["/b/book/1"] = html("""<h1>乙书</h1><a class="ep" href="/b/play/1">乙第1集</a><span id="pages">2</span>""")
        routes["/b/book/1?page=2"] = html("""<a class="ep" href="/b/play/2">乙第2集</a>""")
            .let { r -> { r().setHeadersDelay(3, TimeUnit.SECONDS) } }
        rule.tab("搜索")
        rule.click("乙书")
        rule.waitText("共 1 集 · 正在加载其余章节…")
        rule.waitText("共 2 集")
        rule.onNodeWithText("乙第2集").assertExists()
    }
}
