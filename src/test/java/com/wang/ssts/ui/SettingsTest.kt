/*
 * Changes every row of the 设置 tab through its switch or dialog. It then compares the Settings
 * values, in the fixed order of values(), with one expected list. The theme and accent are checked
 * by the colour a text node is drawn in, both before and after the changes. Pending writes are
 * flushed and Settings.init reads the file again, so the same list must come back.
 */
package com.wang.ssts.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.core.Settings
import com.wang.ssts.ui.UserSteps.choose
import com.wang.ssts.ui.UserSteps.tap
import com.wang.ssts.ui.UserSteps.textColor
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every row of the 设置 tab changes its Settings value, which comes back from settings.json. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    /**
     * The order here must match expected below; a new setting goes into both lists at the same
     * place.
     */
    private fun values() = with(Settings) {
        listOf(autoPlayNext, autoPlayOnLaunch, keepPlaying, speechChannel, defaultSpeed, seekStepSeconds,
            resumeRewindSeconds, searchConcurrency, searchTimeoutSeconds, radioEnabled, theme, accent,
            labelVisibility, confirmExit)
    }

    /**
     * Matches the page title and not the bottom tab, whose label also reads 设置.
     */
    private fun title() = rule.onNode(hasText("设置") and !hasAnyAncestor(UserSteps.isTab), useUnmergedTree = true)

    @Test
    fun rowsChangeSettingsThatSurviveARestart() {
        rule.tab("设置")
        // light theme, coral accent
        assertEquals(Color(0xFF1B1C1F), title().textColor())
        assertEquals(Accents[0].second, rule.onNodeWithText("珊瑚橙", useUnmergedTree = true).textColor())

        for (row in listOf("自动播放下一集", "打开应用后自动播放", "不被其他应用打断")) {
            rule.onNodeWithText(row).performScrollTo().performClick()
        }
        rule.choose("播放通道", "人声")
        rule.onNodeWithText("默认倍速").performScrollTo().performClick()
        rule.onNodeWithContentDescription("加快").performClick()
        rule.tap("确定")
        rule.choose("快进 / 快退", "5 秒")
        rule.choose("暂停后回退", "10 秒")
        rule.choose("同时搜索的源", "12 个")
        rule.choose("单个源超时", "60 秒")
        rule.onNodeWithText("电台").performScrollTo().performClick()
        rule.choose("主题", "深色")
        rule.choose("点缀色", "天空蓝")
        rule.choose("底部导航文字", "不显示")
        // no label at all, not even on the selected tab (that is 只显示选中的)
        rule.onAllNodes(hasText("设置") and UserSteps.isTab).assertCountEquals(0)
        rule.onNodeWithText("确认退出").performScrollTo().performClick()
        rule.waitForIdle()

        // Each value follows a step above: 1.05f from one tap on 加快, then 5, 10, 12 and 60 from
        // the menus. Theme 2 is 深色, accent 1 is 天空蓝 (Accents[1]), and labelVisibility 2 is 不显示.
        val expected = listOf(false, true, true, true, 1.05f, 5, 10, 12, 60, false, 2, 1, 2, false)
        assertEquals(expected, values())
        // dark theme, sky-blue accent lifted for the dark background
        assertEquals(Color(0xFFE7E8EB), title().textColor())
        // In the dark theme the accent is mixed 8% toward white.
        assertEquals(lerp(Accents[1].second, Color.White, 0.08f), rule.onNodeWithText("天空蓝", useUnmergedTree = true).textColor())

        // a restart reads settings.json again
        UserSteps.flushDisk()
        Settings.init(rule.activity)
        assertEquals(expected, values())
    }
}
