/*
 * Captures the app's screens. For each tab in the fixed order it opens the tab, waits for idle,
 * draws the activity's decor view into an ARGB bitmap on the UI thread, and writes that bitmap out
 * as a numbered PNG.
 */
package com.wang.ssts

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.ui.tab
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric starts the manifest's SstsApp and MainActivity as a
 * launcher would, then each of the five tabs is opened and drawn to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun start() {
        val dir = File("target/screens").apply { mkdirs() }
        listOf("书架", "发现", "搜索", "插件", "设置").forEachIndexed { i, tab ->
            rule.tab(tab)
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            // The bitmap is sized from the decor view after layout; NATIVE graphics mode lets the
            // draw produce real pixels.
            val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(image)) }
            // Names count from 1, so the first file is 1-书架.png and the files sort in tab order.
            File(dir, "${i + 1}-$tab.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
