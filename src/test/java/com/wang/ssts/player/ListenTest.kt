/*
 * Drives the UI end to end: searches from the 搜索 tab, opens the result and taps an episode. It
 * then uses the mini player and the player screen for pause, resume, the 15-second skip, speed,
 * volume and chapter changes. Assertions read Player, ExoPlayer and the book record, and at the
 * end the server's request log.
 */
package com.wang.ssts.player

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Library
import com.wang.ssts.routes
import java.io.File
import java.util.concurrent.TimeUnit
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

/** A book found by search, played from its detail screen and worked from the player screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class ListenTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun playsFromDetail() {
        val server = MockWebServer()
        server.routes(book("1", "书一", 60, 60) +
            ("/a/search" to { json("""{"books":[{"bookUrl":"/a/book/1","title":"书一"}]}""") }))
        TestPlugin.install(server)
        // The Tab role narrows the match to the tab itself.
        rule.onNode(hasText("搜索") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("书")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("书一")).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText("书一"))[0].performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("第1集")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("第1集")).performClick()
        // A position past 1000 ms shows the audio really advances on the paced clock, not only
        // that playback began.
        rule.passUntil { Player.exo.isPlaying && Player.positionMs > 1000 }
        val record = Player.book!!
        assertEquals("书一" to 0, record.title to Player.index)

        // the player screen, from the mini player under the tabs
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNode(hasText("第1集")).performClick()
        rule.onNodeWithContentDescription("播放/暂停").performClick()
        rule.pass(500)
        // The position is read 500 ms after pausing; after 2 s more it must have moved less than
        // 200 ms.
        val at = Player.exo.currentPosition
        rule.pass(2000)
        assertFalse(Player.isPlaying || Player.exo.isPlaying)
        assertTrue(Player.exo.currentPosition - at < 200)
        // progress saved to the record and to library.json
        assertEquals(Player.positionMs, record.positionMs)
        rule.passUntil { File(rule.activity.filesDir, "library.json").readText().contains("\"positionMs\":${record.positionMs}") }

        rule.onNodeWithContentDescription("播放/暂停").performClick()
        rule.passUntil { Player.exo.isPlaying && Player.exo.currentPosition > at + 1000 }

        rule.onNodeWithContentDescription("快进 15 秒").performClick()
        // More than 16 s past at: the 15 s skip plus the second already played.
        rule.passUntil { Player.exo.isPlaying && Player.exo.currentPosition > at + 16_000 }

        rule.onNodeWithText("倍速").performClick()
        rule.onNodeWithText("1.5x").performClick()
        rule.onNodeWithText("确定").performClick()
        rule.onNodeWithText("音量").performClick()
        rule.onNodeWithContentDescription("减小").performClick()
        rule.onNodeWithText("确定").performClick()
        // One step down takes volume from 1.0 to 0.95, and both values are stored on the book
        // record.
        assertEquals(listOf(1.5f, 0.95f), listOf(record.speed, record.volume))

        rule.onNodeWithContentDescription("下一章").performClick()
        // The next chapter starts from its beginning, within its first 5 s, and keeps the book's
        // speed and volume.
        rule.passUntil { Player.index == 1 && Player.exo.isPlaying && Player.exo.currentPosition in 1..5000 }
        assertEquals(listOf(1.5f, 0.95f), listOf(Player.exo.playbackParameters.speed, Player.exo.volume))
        rule.onNodeWithContentDescription("上一章").performClick()
        rule.passUntil { Player.index == 0 && Player.exo.isPlaying }
        // Going back to episode 0 keeps this record as the library's last played book.
        assertTrue(Library.lastPlaying === record)
        // the audio was asked for with the headers the plugin gave
        val media = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.filter { it.path!!.startsWith("/media/") }.toList()
        assertTrue(media.isNotEmpty() && media.all { it.getHeader("X-Token") == "t1" })
    }
}
