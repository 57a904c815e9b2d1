/*
 * Opens 设置 → 运行日志 once plugins have loaded, then logs lines through AppLog and waits for each to
 * show on the page. Flooding 700 lines checks both that the page follows the newest line and that
 * AppLog trims its history to stay bounded.
 */
package com.wang.ssts.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.core.AppLog
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.ui.UserSteps.waitFor
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's log lines show on 设置 → 运行日志, newest at the bottom, and the log stays bounded. */
@RunWith(RobolectricTestRunner::class)
class LogPageTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun logLinesAppearInTheLogPage() {
        rule.waitFor { Plugins.loaded }
        rule.tab("设置")
        rule.onNodeWithText("运行日志").performScrollTo().performClick()
        // Waits for a line already in the log containing 个源, showing the page has rendered the
        // existing history.
        rule.waitFor { rule.onAllNodes(hasText("个源", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        AppLog.i("第一行")
        rule.waitFor { rule.onAllNodes(hasText("第一行", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        repeat(700) { AppLog.i("行 $it") }
        // the page follows the newest line
        rule.waitFor { rule.onAllNodes(hasText("行 699", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // 700 lines were just added, so a size between 500 and 600 means the oldest were dropped.
        assertTrue(AppLog.lines.size in 500..600)
        // Each stored line has a prefix ending in two spaces before the message, so substringAfter
        // leaves just the text, e.g. "行 699".
        assertEquals("行 699", AppLog.lines.last().substringAfter("  "))
    }
}
