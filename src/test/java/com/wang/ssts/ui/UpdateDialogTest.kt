/*
 * Sets Updater.available and Notices.current on the main thread and checks the dialogs they bring
 * up. A normal update can be put off, which clears Updater.available, while a forced update keeps
 * its dialog. The links that buttons open are read from Robolectric's record of started
 * activities.
 */
package com.wang.ssts.ui

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.core.Notices
import com.wang.ssts.core.UpdateInfo
import com.wang.ssts.core.Updater
import com.wang.ssts.ui.UserSteps.tap
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update and notice dialogs, for what the update check and Notices.pick hand them. */
@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
     * one; the result is null unless that intent is an ACTION_VIEW.
     */
    private fun opened(): String? = shadowOf(rule.activity.application).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun updateAndNoticeDialogs() {
        val json = """{"versionCode":2,"versionName":"1.1","updateMessage":"修好了播放","downloadUrl":"https://example.invalid/a.apk"}"""
        rule.runOnUiThread { Updater.available = UpdateInfo.parse(json) }
        rule.onNodeWithText("发现新版本 1.1").assertExists()
        rule.onNodeWithText("修好了播放").assertExists()
        rule.tap("以后再说")
        assertNull(Updater.available)

        // a forced update cannot be put off: its button opens the download and the dialog stays
        rule.runOnUiThread { Updater.available = UpdateInfo.parse(JSONObject(json).put("forceUpdate", true).toString()) }
        // A forced update's message gets a blank line and a fixed note appended.
        rule.onNodeWithText("修好了播放\n\n这个版本需要更新后才能继续使用。").assertExists()
        rule.onNodeWithText("以后再说").assertDoesNotExist()
        rule.tap("立即更新")
        assertEquals("https://example.invalid/a.apk", opened())
        rule.onNodeWithText("发现新版本 1.1").assertExists()
        // The forced dialog does not close itself, so it is cleared before the notice step.
        rule.runOnUiThread { Updater.available = null }

        val notices = """{"notices":[{"id":"n1","title":"公告","message":"新源上线",
            "button":{"text":"去看看","url":"https://example.invalid/n"}}]}"""
        rule.runOnUiThread { Notices.current = Notices.pick(notices, "android", 1, JSONObject(), java.util.Date()) }
        rule.onNodeWithText("新源上线").assertExists()
        rule.tap("去看看")
        assertEquals("https://example.invalid/n", opened())
        // The button both opens its link and clears the notice.
        assertNull(Notices.current)
    }
}
