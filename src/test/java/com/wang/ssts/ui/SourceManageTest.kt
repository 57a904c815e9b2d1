/*
 * Drives the 插件 tab with two test sources served by a MockWebServer and checks each change both on
 * screen and in Settings or Plugins. A disabled source leaves 发现 and 搜索, and a moved one changes
 * Settings.sourceOrder. A group that is added, renamed or deleted shows as a header on 插件 and as a
 * chip on 搜索. A row is found by the vertical band its source name occupies. The steps share state,
 * each expecting the order, groups and enabled flags the step before left.
 */
package com.wang.ssts.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Settings
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.routes
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** On the 插件 tab a source is disabled, moved and put in a group; groups are added, renamed, deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SourceManageTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Counts matches instead of fetching one, so no match gives false rather than a failure.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Fails unless exactly one node has the text; a smaller top is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The node matching [m] on the 插件 tab's row of the source [name]. */
    private fun onRow(name: String, m: SemanticsMatcher) = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot
        .let { b -> rule.onNode(m and SemanticsMatcher("row of $name") { it.boundsInRoot.top < b.bottom && it.boundsInRoot.bottom > b.top }) }

    /**
     * Opens the 源操作 menu in that source's row, then taps the item, whose text must then be unique
     * on screen.
     */
    private fun sourceMenu(name: String, item: String) {
        onRow(name, hasContentDescription("源操作")).performClick()
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Needs exactly one node described 分组操作 at the time of the call.
     */
    private fun groupMenu(item: String) {
        rule.onNodeWithContentDescription("分组操作").performClick()
        rule.onNodeWithText(item).performClick()
    }

    private fun search(word: String, summary: String) {
        rule.tab("搜索")
        // Replacing the text, rather than typing, keeps an earlier keyword from being appended to.
        rule.onNode(hasSetTextAction()).performTextReplacement(word)
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(10_000) { shown(summary) }
    }

    @Test
    fun disableMoveAndGroupSources() {
        server.routes(mapOf(
            "/a/menus" to { MockResponse().setBody("""[{"title":"分类","tabs":[{"title":"全部","url":"/a/list?page=1"}]}]""") },
            "/a/list" to { MockResponse().setBody("""{"books":[{"bookUrl":"/a/book/1","title":"甲书"}]}""") },
            "/a/search" to { MockResponse().setBody("""{"books":[{"bookUrl":"/a/book/1","title":"甲书"}]}""") },
            "/b/search" to { MockResponse().setBody("""<div class="book"><a href="/b/book/1">乙书</a><img src="/c.jpg"></div>""") },
            "/b/list/new" to { MockResponse().setBody("""<div class="book"><a href="/b/book/1">乙书</a><img src="/c.jpg"></div>""") },
        ))
        // Plugins.loaded must hold before TestPlugin.install adds the two sources.
        rule.waitUntil(10_000) { Plugins.loaded }
        TestPlugin.install(server)
        rule.tab("发现")
        rule.waitUntil(10_000) { shown("甲书") }

        // A disabled source leaves 发现 and 搜索.
        rule.tab("插件")
        // The switch in 测试甲's row turns the source off; the same click at the end of this step
        // turns it back on.
        onRow("测试甲", isToggleable()).performClick()
        rule.tab("发现")
        rule.waitUntil(10_000) { shown("乙书") }
        assertFalse(shown("测试甲") || shown("甲书"))
        search("书", "共 1 个结果，来自 1 个源")
        assertFalse(shown("甲书"))
        rule.tab("插件")
        onRow("测试甲", isToggleable()).performClick()

        // Moving 测试乙 up puts it above 测试甲, and the order is kept.
        assertTrue(top("测试甲") < top("测试乙"))
        sourceMenu("测试乙", "上移")
        rule.waitForIdle()
        assertTrue(top("测试乙") < top("测试甲"))
        // The order is stored as source ids; test-b is 测试乙 and test-a is 测试甲.
        assertEquals(listOf("test-b", "test-a"), Settings.sourceOrder)

        // A new group, with 测试甲 put in it.
        rule.onNodeWithContentDescription("新建分组").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("有声")
        rule.onNodeWithText("确定").performClick()
        // Group headers show the count of sources in full-width brackets; the chips on 搜索 use "
        // (n)".
        rule.onNodeWithText("有声（0）").assertExists()
        sourceMenu("测试甲", "设置分组")
        rule.onNodeWithText("有声").performClick()
        rule.onNodeWithText("有声（1）").assertExists()
        // 未分组 shows once a group exists; after the group is deleted it is gone too.
        rule.onNodeWithText("未分组").assertExists()
        // Tapping the header folds its group, hiding 测试甲; a second tap shows it again.
        rule.onNodeWithText("有声（1）").performClick()
        rule.waitUntil(5_000) { !shown("测试甲") }
        rule.onNodeWithText("有声（1）").performClick()
        rule.waitUntil(5_000) { shown("测试甲") }

        // 搜索 offers the groups as chips; one narrows the results to its sources.
        search("书", "共 2 个结果，来自 2 个源")
        rule.onNodeWithText("未分组 (1)").assertExists()
        // This chip limits the results to 测试甲, the one source in 有声.
        rule.onNodeWithText("有声 (1)").performClick()
        rule.waitForIdle()
        assertTrue(shown("甲书") && !shown("乙书"))

        // A renamed group keeps its sources; a deleted one leaves them ungrouped.
        rule.tab("插件")
        groupMenu("重命名")
        rule.onNode(hasSetTextAction()).performTextReplacement("精品")
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("精品（1）").assertExists()
        rule.tab("搜索")
        rule.onNodeWithText("精品 (1)").assertExists()
        // After the rename both books show, so the 有声 chip's filter is not kept.
        assertTrue(shown("甲书") && shown("乙书"))
        rule.tab("插件")
        groupMenu("删除分组")
        rule.waitForIdle()
        assertFalse(shown("精品（1）") || shown("未分组"))
        // A deleted group leaves its sources with an empty group name.
        assertEquals("", Plugins.find("test-a")!!.group)
        rule.tab("搜索")
        assertFalse(shown("精品 (1)") || shown("未分组 (1)"))

        // A source with a loginUrl opens its login page.
        rule.tab("插件")
        // The 登录 button in 测试甲's row opens a page titled with the source name.
        onRow("测试甲", hasText("登录")).performClick()
        rule.waitUntil(5_000) { shown("测试甲 · 登录") }
    }
}
