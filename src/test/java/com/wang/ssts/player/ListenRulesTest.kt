/*
 * A single long test steps through the player's rules against a MockWebServer. Counters inside the
 * route functions record the server hits the assertions check. Each step starts playback on the
 * idle UI thread and then waits with passUntil on the paced clock.
 */
package com.wang.ssts.player

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Book
import com.wang.ssts.core.Episode
import com.wang.ssts.core.Library
import com.wang.ssts.routes
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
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

/** Playback rules: speed and volume kept per book, a vanished or failing audio file (one retry per chosen episode), skipped intro and outro, a live stream that drops. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class ListenRulesTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun rules() {
        val server = MockWebServer()
        val live = AtomicInteger()
        val resolves = AtomicInteger()
        val signs = AtomicInteger()
        // Only one second long, so the live stream ends quickly and each end forces a reconnect.
        val audio = wav(1)
        server.routes(book("1", "书一", 30, 30) + book("2", "书二", 30) + mapOf(
            "/a/3/ep/1" to { json("""{"url":"/media/gone.wav"}""") },
            "/a/4/live" to { json("""{"url":"/media/live.wav"}""") },
            "/media/live.wav" to { live.incrementAndGet(); wavResponse(audio) },
            "/a/5/ep/1" to { resolves.incrementAndGet(); json("""{"url":"/media/broken.wav"}""") },
            "/media/broken.wav" to { MockResponse().setResponseCode(500) },
            // the first signed address fails, a fresh one plays
            "/a/6/ep/1" to { json(if (signs.incrementAndGet() == 1) """{"url":"/media/broken.wav"}""" else """{"url":"/media/1-1.wav"}""") },
        ))
        TestPlugin.install(server)

        // speed and volume stay with their book
        val (one, list1) = record("1", "书一", 2)
        val (two, list2) = record("2", "书二", 1)
        rule.runOnIdle { Player.play(one, list1, 0); Player.changeSpeed(1.5f); Player.changeVolume(0.4f) }
        rule.passUntil { Player.exo.isPlaying }
        rule.runOnIdle { Player.play(two, list2, 0) }
        rule.passUntil { Player.exo.isPlaying }
        // Book two was never changed, so it plays at the defaults even right after book one's
        // changes.
        assertEquals(listOf(1f, 1f), listOf(Player.exo.playbackParameters.speed, Player.exo.volume))
        rule.runOnIdle { Player.play(one, list1, 1) }
        rule.passUntil { Player.exo.isPlaying }
        // Back on book one, its saved speed and volume apply again, and Player's own fields agree
        // with ExoPlayer.
        assertEquals(listOf(1.5f, 0.4f), listOf(Player.exo.playbackParameters.speed, Player.exo.volume))
        assertEquals(listOf(1.5f, 0.4f), listOf(Player.speed, Player.volume))

        // a 404 audio address: a clear error, and the player stops
        val three = Library.getOrCreate(Book(bookUrl = "/a/book/3", title = "书三", sourceId = "test-a"))
        rule.runOnIdle { Player.play(three, listOf(Episode("第1集", "/a/3/ep/1")), 0) }
        rule.passUntil { !Player.isPlaying }
        assertTrue(Player.error!!.startsWith("音频文件已失效（服务器返回 404）"))
        assertEquals(androidx.media3.common.Player.STATE_IDLE, Player.exo.playbackState)
        rule.waitUntil { rule.onAllNodes(hasText("音频文件已失效", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // a failing load is resolved and tried once more, then reported
        val five = Library.getOrCreate(Book(bookUrl = "/a/book/5", title = "书五", sourceId = "test-a"))
        rule.runOnIdle { Player.play(five, listOf(Episode("第1集", "/a/5/ep/1")), 0) }
        rule.passUntil(60_000) { !Player.isPlaying }
        // Two resolves, the first and one retry, both reach the 500 file before the error is
        // shown.
        assertEquals(2, resolves.get())
        assertTrue(Player.error!!.startsWith("无法播放该音频"))
        // the next episode the user picks gets its own retry
        val six = Library.getOrCreate(Book(bookUrl = "/a/book/6", title = "书六", sourceId = "test-a"))
        rule.runOnIdle { Player.play(six, listOf(Episode("第1集", "/a/6/ep/1")), 0) }
        rule.passUntil(60_000) { Player.exo.isPlaying }
        // Episode 6 succeeds only on its second resolve, which shows that the retry allowance
        // starts over for a new play and that a successful retry leaves no error.
        assertEquals(2 to null, signs.get() to Player.error)

        // skip intro and outro: each episode starts 5 s in and leaves 5 s before its end
        one.skipIntro = 5
        one.skipOutro = 5
        rule.runOnIdle { Player.play(one, list1, 0) }
        rule.passUntil { Player.exo.isPlaying }
        // Episodes are 30 s long with 5 s skipped, so playback starts near 5000 ms; the window
        // allows for up to a second of play.
        assertTrue(Player.exo.currentPosition in 5000..6000)
        // The index reaching 1 with no user action shows that the next episode followed on, and it
        // too starts past the intro.
        rule.passUntil { Player.index == 1 && Player.exo.isPlaying }
        assertTrue(Player.exo.currentPosition in 5000..6000)

        // a live stream plays and reconnects each time it ends: more than 5 drops, playing in between
        val radio = Library.getOrCreate(Book(bookUrl = "/a/book/4", title = "电台", sourceId = "test-a"))
        rule.runOnIdle { Player.play(radio, listOf(Episode("直播", "/a/4/live", live = true)), 0) }
        rule.passUntil { Player.exo.isPlaying }
        assertTrue(Player.isLive)
        // Each end of the one-second stream fetches /media/live.wav again. Seven fetches means at
        // least six reconnects, and playback must also be running at that moment.
        rule.passUntil(200_000) { live.get() >= 7 && Player.exo.isPlaying }
        assertTrue(Player.isPlaying)
        assertEquals(null, Player.error)
        // After all the drops there is no error and no loading state left behind.
        assertFalse(Player.isLoading)
    }
}
