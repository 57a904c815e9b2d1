/*
 * Walks the 书架 tab as a user would: favourites two books from their detail screens, then creates,
 * fills, filters, renames and deletes a category, and finally resumes a book and clears the recent
 * list. A MockWebServer serves both books through TestPlugin under source id "test-a". Each UI
 * step is checked against Library's state as well as the screen. Books are compared by identity
 * with the objects Library.find returned, and the steps depend on each other in order.
 */
package com.wang.ssts.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Book
import com.wang.ssts.core.Library
import com.wang.ssts.player.Player
import com.wang.ssts.routes
import com.wang.ssts.ui.UserSteps.tap
import com.wang.ssts.ui.UserSteps.waitFor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 书架 tab: favourites sorted into categories, filtered, and the recent list. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    /** A book's row on the shelf (not the mini player). */
    private fun row(title: String) = rule.onNode(hasText(title) and hasAnyAncestor(hasScrollAction()))
    private fun longPress(title: String) { row(title).performTouchInput { longClick() }; rule.waitForIdle() }
    /**
     * Always checks both fixed titles: each title passed must be on the shelf and the other must
     * be absent, so shown("甲书") also proves 乙书 is filtered out.
     */
    private fun shown(vararg titles: String) = listOf("甲书", "乙书").forEach {
        if (it in titles) row(it).assertExists() else row(it).assertDoesNotExist()
    }

    @Test
    fun favouritesCategoriesAndRecent() {
        val server = MockWebServer()
        server.routes(mapOf(
            "/a/book/1" to { MockResponse().setBody("""{"title":"甲书","episodes":[{"title":"甲1","url":"/a/ep/1"}]}""") },
            "/a/book/2" to { MockResponse().setBody("""{"title":"乙书","episodes":[{"title":"乙1","url":"/a/ep/2"}]}""") },
        ))
        TestPlugin.install(server)
        // favourite both books from their detail screens
        for (n in 1..2) {
            rule.runOnUiThread { Nav.openBook(Book(bookUrl = "/a/book/$n", sourceId = "test-a")) }
            rule.waitFor { rule.onAllNodes(hasText(if (n == 1) "甲1" else "乙1")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("加入书架").performClick()
            rule.runOnUiThread { Nav.back() }
        }
        rule.tab("书架")
        shown("甲书", "乙书")
        // The !! fails here if either favourite was not saved; a and b are the Library's own
        // objects, used later for identity and category checks.
        val (a, b) = listOf("/a/book/1", "/a/book/2").map { Library.find("test-a", it)!! }

        // a new category is selected at once, and is empty
        rule.onNodeWithContentDescription("新建分类").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("睡前")
        rule.tap("确定")
        // Creating 睡前 selects it at once, so the shelf shows its empty message before any book is
        // moved.
        rule.onNodeWithText("这个分类里还没有书").assertExists()
        rule.tap("全部")
        longPress("甲书")
        rule.tap("移动到分类")
        rule.tap("睡前")
        assertEquals("睡前", a.category)

        rule.tap("睡前")
        shown("甲书")
        rule.tap("未分类")
        shown("乙书")

        // A long press on the category chip, rather than on a book row, opens the category menu.
        longPress("睡前")
        rule.tap("重命名")
        rule.onNode(hasSetTextAction()).performTextReplacement("夜读")
        rule.tap("确定")
        // Renaming changes both the category list and the category stored on the book already in
        // it.
        assertEquals(listOf("夜读") to "夜读", Library.categories.toList() to a.category)

        rule.tap("夜读")
        longPress("夜读")
        rule.tap("删除")
        rule.onNodeWithText("删除“夜读”？里面的 1 本书不会被删除，会变成未分类。").assertExists()
        rule.tap("删除")
        // Deleting the category keeps the book and sets its category to the empty string, so both
        // books show again under 全部.
        assertEquals(emptyList<String>() to "", Library.categories.toList() to a.category)
        shown("甲书", "乙书")

        // resume 乙书 from the shelf: it plays from its first episode and joins the recent list
        rule.onNode(hasContentDescription("继续播放") and hasAnyAncestor(hasText("乙书"))).performClick()
        rule.waitFor { Player.book === b && Player.currentEpisode?.url == "/a/ep/2" }
        rule.tap("最近播放")
        shown("乙书")
        longPress("乙书")
        rule.tap("从最近播放移除")
        rule.onNodeWithText("还没有播放记录").assertExists()
        // Removing 乙书 from the recent list leaves both favourites in place.
        assertEquals(setOf(a, b), Library.favorites.toSet())
        server.shutdown()
    }
}
