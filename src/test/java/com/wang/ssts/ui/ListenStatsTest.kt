package com.wang.ssts.ui

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.core.ListenStats
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J20: Player.tick hands ListenStats.tick whether audio is playing; only playing time is counted,
 * per day, saved when playback stops, and the 设置 tab's card shows it.
 */
@RunWith(RobolectricTestRunner::class)
class ListenStatsTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun onlyPlayingTimeIsCountedAndShown() {
        val today = ListenStats.key(Calendar.getInstance())
        fun ticks(vararg playing: Boolean) = playing.forEach { Thread.sleep(1100); rule.runOnUiThread { ListenStats.tick(it) } }
        rule.runOnUiThread { ListenStats.tick(true) }
        ticks(true, true)            // two seconds played
        ticks(false, true)           // a paused second is not counted, nor the gap after it
        ticks(true, false)           // one more second played, then paused
        // three played gaps of 1.1 s or a little more: 3 s (5 or more had paused time counted)
        val counted = ListenStats.days[today]!!
        assertTrue(counted in 3..4)

        UserSteps.flushDisk()
        val saved = JSONObject(File(rule.activity.filesDir, "listen-stats.json").readText())
        assertEquals(counted, saved.getInt(today))

        rule.tab("设置")
        // 今天, 近 7 天 and 累计
        rule.onAllNodes(hasText("不到 1 分钟")).assertCountEquals(3)
    }
}
