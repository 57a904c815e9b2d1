/*
 * Drives the back button through MainActivity's back dispatcher and checks, after each press,
 * whether the activity has begun finishing. RuleChain makes HostRule the outer rule, so it starts
 * before the compose rule launches the activity and ends after it. The first half runs with the
 * setting as the app starts; the second half turns Settings.confirmExit off and launches a fresh
 * activity to show the opposite case.
 */
package com.wang.ssts.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.core.Settings
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Back closes an overlay; with 确认退出 on it exits only when pressed twice, without it at once. */
@RunWith(RobolectricTestRunner::class)
class ExitTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun backTwiceExits() {
        val activity = rule.activity
        // back closes an overlay first
        rule.runOnIdle { Nav.playerOpen = true }
        rule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        // The overlay takes the first press, so the activity neither finishes nor shows the exit
        // prompt.
        assertFalse(Nav.playerOpen)
        rule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        // With nothing left to close, this press only shows the 再返回一次退出 prompt; waitUntil polls
        // because the prompt appears after recomposition, and the activity must still be running.
        rule.waitUntil { rule.onAllNodes(hasText("再返回一次退出")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(activity.isFinishing)
        rule.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(activity.isFinishing)

        // Set before the launch so the new activity reads it at start; with no enabled callback
        // the dispatcher falls back to the activity's default back handling, which finishes it on
        // the first press.
        Settings.confirmExit = false
        ActivityScenario.launch(MainActivity::class.java).onActivity {
            assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks())
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }
}
