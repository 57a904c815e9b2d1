/*
 * Adds, plays, edits and deletes custom radio stations through 设置 and checks both the saved JSON
 * and what the built-in radio source lists in 发现. Stations are stored as a JSON array under
 * "<RADIO_CUSTOM_ID>.stations" in Settings.sourcePrefs, and the source exists only while at least
 * one station does. Playing is checked through the log line and the Player state, since the mock
 * stream never sends audio. The steps build on each other, ending with the source gone and its
 * icon file removed.
 */
package com.wang.ssts.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.core.AppLog
import com.wang.ssts.core.Settings
import com.wang.ssts.player.Player
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.routes
import com.wang.ssts.ui.UserSteps.tap
import com.wang.ssts.ui.UserSteps.waitFor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Custom stations added in 设置 are listed by the built-in custom radio source and play live; edits show in 发现 at once. */
@RunWith(RobolectricTestRunner::class)
class RadioTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    /**
     * An absent entry reads as an empty array.
     */
    private fun stations() = JSONArray(Settings.sourcePrefs["${Plugins.RADIO_CUSTOM_ID}.stations"] ?: "[]")

    @Test
    fun addPlayEditAndDeleteAStation() {
        val server = MockWebServer()
        // the stream never answers: the test checks the address asked for, not the audio
        server.routes(mapOf("/live.mp3" to { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }))
        // Each station's url is compared against this exact string in the saved JSON and the log
        // line.
        val stream = server.url("/live.mp3").toString()
        rule.waitFor { Plugins.loaded }
        // No stations yet, so the custom radio source does not exist.
        assertNull(Plugins.find(Plugins.RADIO_CUSTOM_ID))

        rule.tab("设置")
        rule.onNodeWithText("添加自定义电台").performScrollTo().performClick()
        // The dialog's first text field takes the name and the second the stream address.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("测试台")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(stream)
        // the icon: a picked 2000×1000 image is kept shrunk to 512 wide
        val picked = File(rule.activity.cacheDir, "big.png")
        // A 2000×1000 image; shrinking it to 512 wide keeping the aspect ratio gives 512×256.
        ImageIO.write(BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB), "png", picked)
        rule.tap("选择图标（可不选）")
        val ask = shadowOf(rule.activity).nextStartedActivityForResult.intent
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        rule.waitFor { rule.onAllNodesWithText("更换图标").fetchSemanticsNodes().isNotEmpty() }
        rule.tap("保存")
        // The station JSON stores the icon as a URI string; its path is the saved file.
        val icon = File(Uri.parse(stations().getJSONObject(0).getString("icon")).path!!)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decoding reads the width and height without loading pixels.
        BitmapFactory.decodeFile(icon.path, bounds)
        assertEquals(512 to 256, bounds.outWidth to bounds.outHeight)
        rule.onNodeWithText("添加自定义电台").performScrollTo().performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("二台")
        // The query string gives the second station a different address from the first.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("$stream?2")
        rule.tap("保存")

        // 发现 lists them (the only source now); one plays as a live stream of its address
        rule.tab("发现")
        // Waiting for the later station shows the list already holds both.
        rule.waitFor { rule.onAllNodes(hasText("二台")).fetchSemanticsNodes().isNotEmpty() }
        rule.tap("测试台")
        rule.waitFor { rule.onAllNodes(hasText("直播")).fetchSemanticsNodes().isNotEmpty() }
        rule.tap("直播")
        rule.waitFor { AppLog.lines.any { it.endsWith("[自定义电台] 测试台 → $stream") } }
        assertTrue(Player.isLive && Player.book?.title == "测试台")
        // Pausing and going back leaves the next steps free of the detail screen.
        rule.runOnUiThread { Player.pause(); Nav.back() }

        // one renamed, the other deleted: 发现 shows them so without 刷新
        rule.tab("设置")
        // The scroll-ancestor match picks the settings row, not the mini player, which can show
        // the same title while 测试台 is the current book.
        rule.onNode(hasText("测试台") and hasAnyAncestor(hasScrollAction())).performScrollTo().performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("新台")
        rule.tap("保存")
        // Index 1 is the second station's delete button, 二台's.
        rule.onAllNodesWithContentDescription("删除电台")[1].performScrollTo().performClick()
        rule.tap("删除")
        assertEquals(1, stations().length())
        assertEquals("新台" to stream, stations().getJSONObject(0).let { it.getString("name") to it.getString("url") })
        rule.tab("发现")
        rule.waitFor { rule.onAllNodes(hasText("新台")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(rule.onAllNodes(hasText("二台")).fetchSemanticsNodes().isEmpty())

        rule.tab("设置")
        rule.onNodeWithContentDescription("删除电台").performScrollTo().performClick()
        rule.tap("删除")
        assertNull(Plugins.find(Plugins.RADIO_CUSTOM_ID))
        // Deleting the last station removes the custom radio source and the icon file it kept.
        assertTrue(!icon.exists())
        server.shutdown()
    }
}
