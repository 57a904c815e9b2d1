package com.wang.ssts.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import com.wang.ssts.core.diskExecutor
import java.io.ByteArrayOutputStream
import okio.Buffer

/** What a user does on the screens, shared by the shelf, download, settings and radio tests. */
object UserSteps {
    val isTab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    fun ComposeTestRule.tab(name: String) {
        onNode(hasText(name) and isTab).performClick()
        waitForIdle()
    }

    /** Taps the text [name] (the last one, so a just-opened menu or dialog wins). */
    fun ComposeTestRule.tap(name: String) {
        onAllNodes(hasText(name)).onLast().performClick()
        waitForIdle()
    }

    /** A settings row's menu: open the row, pick [option]. */
    fun ComposeTestRule.choose(row: String, option: String) {
        onAllNodes(hasText(row)).onLast().performScrollTo().performClick()
        waitForIdle()
        tap(option)
    }

    /** Waits for [what], letting the app's main thread run in between. */
    fun ComposeTestRule.waitFor(ms: Long = 10_000, what: () -> Boolean) {
        waitUntil(ms) { waitForIdle(); what() }
    }

    /** The colour a text node is drawn in. */
    fun SemanticsNodeInteraction.textColor(): Color {
        val out = mutableListOf<TextLayoutResult>()
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style.color
    }

    /** Waits for the app's pending file writes. */
    fun flushDisk() {
        diskExecutor.submit {}.get()
    }

    /** A mono 8 kHz 16-bit WAV of [ms] milliseconds of a quiet tone. */
    fun wav(ms: Int = 3000): Buffer {
        val n = 8 * ms
        val out = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { out.write(v shr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); le(36 + 2 * n, 4); out.write("WAVEfmt ".toByteArray())
        le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(16000, 4); le(2, 2); le(16, 2)
        out.write("data".toByteArray()); le(2 * n, 4)
        repeat(n) { le(if (it % 16 < 8) 800 else -800, 2) }
        return Buffer().write(out.toByteArray())
    }
}
