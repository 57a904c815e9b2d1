/*
 * Checks the three home-screen widget layouts against a running Player. Each layout shows the book
 * title and the current episode, and the toggle and next buttons of any layout control the same
 * player. Widgets are created through Robolectric's shadow AppWidgetManager. Their views are read
 * back after each step, so the asserts see what the provider last pushed. Clicks go to a different
 * widget each time, which shows that all three layouts drive one player.
 */
package com.wang.ssts.player

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.R
import com.wang.ssts.TestPlugin
import com.wang.ssts.routes
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home-screen widgets show the book and episode; their buttons act on Player. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class WidgetTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun widgetShowsAndControls() {
        val server = MockWebServer()
        server.routes(book("1", "书一", 30, 30))
        TestPlugin.install(server)
        val (record, list) = record("1", "书一", 2)
        rule.runOnIdle { Player.play(record, list, 0) }
        rule.passUntil { Player.exo.isPlaying }

        val widgets = shadowOf(AppWidgetManager.getInstance(rule.activity))
        // The returned ids are, in order, the standard, square and wide layouts.
        val ids = listOf(
            widgets.createWidget(PlayerWidget::class.java, R.layout.widget_player),
            widgets.createWidget(PlayerWidgetSquare::class.java, R.layout.widget_player_square),
            widgets.createWidget(PlayerWidgetWide::class.java, R.layout.widget_player_wide),
        )
        // Returns the view Robolectric holds for that widget id; the !! fails the test if the
        // layout lacks the requested view.
        fun view(id: Int, view: Int) = widgets.getViewFor(id).findViewById<View>(view)!!
        fun text(id: Int, v: Int) = (view(id, v) as TextView).text.toString()
        for (id in ids) assertEquals(listOf("书一", "第1集"), listOf(text(id, R.id.widget_title), text(id, R.id.widget_subtitle)))

        // The square widget pauses playback, the standard widget resumes it and the wide widget
        // skips; each click waits until Player and exo agree.
        rule.runOnIdle { view(ids[1], R.id.widget_toggle).performClick() }
        rule.passUntil { !Player.isPlaying && !Player.exo.isPlaying }
        rule.runOnIdle { view(ids[0], R.id.widget_toggle).performClick() }
        rule.passUntil { Player.isPlaying && Player.exo.isPlaying }
        rule.runOnIdle { view(ids[2], R.id.widget_next).performClick() }
        rule.passUntil { Player.index == 1 && Player.exo.isPlaying }
        // Two seconds of fake time let the widgets pick up the episode change and a position
        // update before their text is read.
        rule.pass(2000)
        for (id in ids) assertEquals("第2集", text(id, R.id.widget_subtitle))
        // The time text reads position / duration; the 30-second episode gives the " / 00:30" end
        // whatever the position is.
        assertTrue(text(ids[0], R.id.widget_time).endsWith(" / 00:30"))
    }
}
