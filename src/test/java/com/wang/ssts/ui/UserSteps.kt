/*
 * Steps that tap by text and then wait for the app to go idle. Others read a text's drawn colour
 * from its layout, or block until the app's disk executor has run what was queued before.
 */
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

    /** Taps the text [name] (the last one, so a just-opened menu or dialog wins). */
    fun ComposeTestRule.tap(name: String) {
        onAllNodes(hasText(name)).onLast().performClick()
        waitForIdle()
    }

    /** A settings row's menu: open the row, pick [option]. */
    fun ComposeTestRule.choose(row: String, option: String) {
        // Scrolls to the row first; the option is then tapped through tap, so the last node with
        // that text wins.
        onAllNodes(hasText(row)).onLast().performScrollTo().performClick()
        waitForIdle()
        tap(option)
    }

    /** Waits for [what], letting the app's main thread run in between. */
    fun ComposeTestRule.waitFor(ms: Long = 10_000, what: () -> Boolean) {
        // Calling waitForIdle inside the condition lets recomposition and main-thread work run
        // before each check.
        waitUntil(ms) { waitForIdle(); what() }
    }

    /** The colour a text node is drawn in. */
    fun SemanticsNodeInteraction.textColor(): Color {
        val out = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list; !! fails on a node without that action.
        fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style.color
    }

    /** Waits for the app's pending file writes. */
    fun flushDisk() {
        // get() blocks until the empty task has run.
        diskExecutor.submit {}.get()
    }

}
