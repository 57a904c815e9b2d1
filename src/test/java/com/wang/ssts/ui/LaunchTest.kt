/*
 * Checks that launching the app with 打开应用后自动播放 on starts playing the last book at its saved
 * position minus the rewind. A custom TestRule sits between HostRule and the compose rule, so the
 * previous session's state is written after HostRule starts but before the activity launches and
 * reads it. The setup waits for the app's own plugin load before installing the test plugin and
 * writing Settings and Library. The test then advances until the player is playing and checks
 * book, episode and position.
 */
package com.wang.ssts.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Library
import com.wang.ssts.core.Settings
import com.wang.ssts.player.PacedAudioTrack
import com.wang.ssts.player.Player
import com.wang.ssts.player.book
import com.wang.ssts.player.passUntil
import com.wang.ssts.player.record
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.routes
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** With 打开应用后自动播放 on, opening the app resumes the last book where it stopped (less the rewind). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class LaunchTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Built once per test instance so setup and assertion share the same record object;
     * destructured as (record, episode list).
     */
    private val last = record("1", "书一", 2)

    /** What the last session left: the setting on, and 书一 stopped 20 s into 第2集. */
    private val lastSession = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // after the app's own start has loaded its plugins
                while (!Plugins.loaded) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
                val server = MockWebServer()
                server.routes(book("1", "书一", 60, 60))
                TestPlugin.install(server)
                Settings.autoPlayOnLaunch = true
                Settings.resumeRewindSeconds = 3
                val (record, list) = last
                Library.markPlayed(record)
                Library.saveEpisodes(record.sourceId, record.bookUrl, list)
                // Progress stored on episode index 1 (list[1]) at 20 000 ms of 60 000 ms, so with
                // a 3 s rewind playback should start at 17 000 ms.
                Library.updateProgress(record, 1, list[1], 20_000, 60_000)
                base.evaluate()
            }
        }
    }

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(lastSession).around(rule)

    @Test
    fun resumesLastBook() {
        rule.passUntil { Player.exo.isPlaying }
        // Identity, not equality: the player must be holding the very record object that was
        // marked as played.
        assertTrue(Player.book === last.first)
        assertEquals(1, Player.index)
        // resumed 3 s before where it stopped
        assertTrue(Player.exo.currentPosition in 17_000..19_000)
    }
}
