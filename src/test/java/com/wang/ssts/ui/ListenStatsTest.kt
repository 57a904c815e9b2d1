/*
 * Plays an episode in Robolectric's fake time and checks that ListenStats counts seconds under
 * today's key only while the player is playing. Time passes through rule.pass, counts are read on
 * the idle main thread, and after a pause the count is flushed to listen-stats.json and read back
 * as JSON. The final step opens the 设置 tab and checks that the stats card shows the total in
 * minutes.
 */
package com.wang.ssts.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.ListenStats
import com.wang.ssts.player.*
import com.wang.ssts.routes
import java.io.File
import java.util.Calendar
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Listening time is counted per day only while playing, saved, and shown on the 设置 tab's card. */
@RunWith(RobolectricTestRunner::class)
// Player and ListenStats read Robolectric's clock, as instrumented classes do, so a minute passes in fake time
@Config(shadows = [PacedAudioTrack::class], instrumentedPackages = ["com.wang.ssts.player", "com.wang.ssts.core.ListenStats"])
class ListenStatsTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun onlyPlayingTimeIsCountedAndShown() {
        val server = MockWebServer()
        server.routes(book("1", "书一", 120))
        TestPlugin.install(server)
        val (record, list) = record("1", "书一", 1)
        // The key for today, built the same way ListenStats builds its own keys, so lookups and
        // the file entry match.
        val today = ListenStats.key(Calendar.getInstance())
        // Reads on the idle main thread, so ticks already due have been applied; a missing day
        // counts as 0.
        fun counted() = rule.runOnIdle { ListenStats.days[today] ?: 0 }
        // Opening the player overlay makes its 播放/暂停 and 收起 buttons available to tap.
        rule.runOnIdle { Player.play(record, list, 0); Nav.playerOpen = true }
        rule.passUntil { Player.exo.isPlaying }
        rule.pass(65_000)
        rule.onNodeWithContentDescription("播放/暂停").performClick()
        val played = counted()
        // 65 s played (the player's ticks and the audio's start differ by a second or so)
        assertTrue("$played", played in 63..67)
        assertEquals(setOf(today), ListenStats.days.keys)

        // paused: nothing is counted, and the count is saved
        rule.pass(3000)
        assertEquals(played, counted())
        UserSteps.flushDisk()
        // The saved file holds a JSON object keyed by day whose value equals the in-memory count.
        assertEquals(played, JSONObject(File(rule.activity.filesDir, "listen-stats.json").readText()).getInt(today))
        // played again: the paused gap (under the 5 s limit) is not counted either
        rule.onNodeWithContentDescription("播放/暂停").performClick()
        rule.pass(2000)
        // About 2 s played after a 3 s pause adds 1 or 2, never the 3 paused seconds.
        assertTrue("${counted()}", counted() - played in 1..2)

        rule.onNodeWithContentDescription("收起").performClick()
        rule.tab("设置")
        // 今天, 近 7 天 and 累计
        rule.onAllNodes(hasText("1 分钟")).assertCountEquals(3)
    }
}
