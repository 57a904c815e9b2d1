/*
 * Exercises the player screen's sleep-timer sheet through four modes: a minutes timer, a timer
 * that stops after a number of episodes, a timer armed by the next play, and one armed by the
 * screen turning off. A single test runs them in sequence on one playback session. Each stage
 * therefore starts from the state the previous one left: mode Off, the current index and a paused
 * or playing player. Time passes on Robolectric's fake clock, so a one-minute timer completes
 * quickly.
 */
package com.wang.ssts.player

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Settings
import com.wang.ssts.routes
import com.wang.ssts.ui.Nav
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The player screen's 定时 sheet. */
@RunWith(RobolectricTestRunner::class)
// a phone-sized screen (the sheet is taller than Robolectric's default one); Player's clock reads
// Robolectric's, as instrumented classes do, so that a minute passes in fake time
@Config(shadows = [PacedAudioTrack::class], qualifiers = "w360dp-h780dp", instrumentedPackages = ["com.wang.ssts.player"])
class SleepTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    /**
     * Opens the sheet from the timer button and taps each pick in order. While a timer runs, the
     * button's label is Player.sleepText rather than anything containing 定时, so the matcher
     * switches on the current mode.
     */
    private fun sheet(vararg picks: String) {
        // the 定时 button shows the running timer, or 定时 / 播放定时 / 锁屏定时
        rule.onNode(if (Player.sleepMode == SleepMode.Off) hasText("定时", substring = true) else hasText(Player.sleepText)).performClick()
        for (pick in picks) rule.onNodeWithText(pick).performClick()
    }

    @Test
    fun pausesByMinutesAndAfterEpisodes() {
        val server = MockWebServer()
        server.routes(book("1", "书一", 90, 3, 3, 3))
        TestPlugin.install(server)
        val (record, list) = record("1", "书一", 4)
        // The planned length is set before the sheet opens, so 开始定时 starts a one-minute timer.
        Settings.sleepPlanMinutes = 1
        rule.runOnIdle { Player.play(record, list, 0); Nav.playerOpen = true }
        rule.passUntil { Player.exo.isPlaying }

        // 现在开始, 00:01 → pauses a minute later
        sheet("开始定时")
        assertEquals(SleepMode.Minutes, Player.sleepMode)
        // At 55 s into the 60 s timer playback must still be running; the next wait allows up to
        // 10 s more, which brackets the pause around the one-minute mark.
        rule.pass(55_000)
        assertTrue(Player.isPlaying)
        rule.passUntil(10_000) { !Player.isPlaying }
        // The timer pauses by clearing playWhenReady and then resets its mode to Off.
        assertFalse(Player.exo.playWhenReady)
        assertEquals(SleepMode.Off, Player.sleepMode)

        // 按集关闭 2 on 第2集 → pauses at the end of 第3集
        rule.onNodeWithContentDescription("下一章").performClick()
        rule.passUntil { Player.index == 1 && Player.exo.isPlaying }
        // Picking 2 while on index 1 counts this episode and the next, so the pause comes at index
        // 2. A position above 2500 ms shows that episode ran close to its end.
        sheet("2", "开始定时")
        rule.passUntil { !Player.isPlaying }
        assertEquals(2, Player.index)
        assertTrue(Player.exo.currentPosition > 2500)
        assertEquals(SleepMode.Off, Player.sleepMode)

        // 播放时开始: the timer starts with the next play
        sheet("播放时开始", "开始定时")
        // With no play during this second the deferred plan stays unarmed; pressing 上一章 starts
        // playback, which arms it as EndOfEpisode.
        rule.pass(1000)
        assertEquals(SleepMode.Off, Player.sleepMode)
        rule.onNodeWithContentDescription("上一章").performClick()
        rule.passUntil { Player.sleepMode == SleepMode.EndOfEpisode }

        // 锁屏时开始: screen off starts it, unlocking cancels it
        sheet("锁屏时开始", "开始定时")
        assertEquals(SleepMode.Off, Player.sleepMode)
        // The broadcasts are sent from the activity, so whatever receiver the app registered for
        // screen-off and user-present gets them.
        rule.runOnIdle { rule.activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)) }
        rule.passUntil { Player.sleepMode == SleepMode.EndOfEpisode }
        rule.runOnIdle { rule.activity.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT)) }
        // Unlocking cancels the armed timer but leaves playback running.
        rule.pass(200)
        assertEquals(SleepMode.Off, Player.sleepMode)
        assertTrue(Player.isPlaying)

        sheet("取消定时")
        // Cancelling also resets the stored trigger to 0.
        assertEquals(0, Settings.sleepTrigger)
    }
}
