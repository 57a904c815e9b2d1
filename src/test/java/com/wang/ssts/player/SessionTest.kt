/*
 * Drives playback through a Media3 MediaController bound to PlaybackService and checks that its
 * commands reach Player. Playback is first started and paused directly through Player, so the
 * service already holds a queue of three episodes when the controller connects. The controller
 * then resumes, skips forward twice, skips back once and pauses. After each step the test waits
 * until Player's own state and the underlying exo player agree. The final assert checks that the
 * record remembers the episode the controller left it on.
 */
package com.wang.ssts.player

import android.content.ComponentName
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.routes
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A media controller (notification, headset, lock screen) connected to PlaybackService. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class SessionTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain makes HostRule the outer rule, so its setup runs before the activity launches and
     * its teardown runs after the activity closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun controllerPlaysAndSkips() {
        val server = MockWebServer()
        server.routes(book("1", "书一", 30, 30, 30))
        TestPlugin.install(server)
        val (record, list) = record("1", "书一", 3)
        // Starting at index 0 of three episodes lets each later wait expect index 1, then 2, after
        // the skips.
        rule.runOnIdle { Player.play(record, list, 0) }
        rule.passUntil { Player.exo.isPlaying }
        rule.runOnIdle { Player.pause() }

        val app = rule.activity.application
        // buildAsync returns a future that completes once the session accepts the connection;
        // get() is only called after isDone, so it returns at once.
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        rule.passUntil { future.isDone }
        val controller = future.get()
        rule.runOnIdle { controller.play() }
        rule.passUntil { Player.isPlaying && Player.exo.isPlaying }
        rule.runOnIdle { controller.seekToNext() }
        rule.passUntil { Player.index == 1 && Player.exo.isPlaying }
        rule.runOnIdle { controller.seekToNext() }
        // The title check shows that the session's metadata has also moved to the third episode,
        // not just Player's index.
        rule.passUntil { Player.index == 2 && Player.exo.isPlaying && controller.mediaMetadata.title == "第3集" }
        // Sent right after the skip, while the position is still near the start, so Media3 moves
        // to the previous item (index 1) rather than rewinding index 2.
        rule.runOnIdle { controller.seekToPrevious() }
        rule.passUntil { Player.index == 1 && Player.exo.isPlaying }
        rule.runOnIdle { controller.pause() }
        rule.passUntil { !Player.isPlaying && !Player.exo.isPlaying }
        // The record follows the controller's moves: next, next, previous ends on index 1.
        assertEquals(1, record.episodeIndex)
        rule.runOnIdle { controller.release() }
    }
}
