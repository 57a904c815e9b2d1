/*
 * Starts MainActivity under Robolectric, with HostRule outermost so that PlaybackService can be
 * bound, then opens each of the five tabs in turn and waits for idle after each one.
 */
package com.wang.ssts

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.ui.tab
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun startsWithFiveTabs() {
        rule.waitForIdle()
        for (tab in listOf("书架", "发现", "搜索", "插件", "设置")) {
            rule.tab(tab)
            rule.waitForIdle()
        }
    }
}
