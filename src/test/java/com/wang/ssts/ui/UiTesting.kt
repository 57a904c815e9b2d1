/*
 * Shared helpers that find nodes by their visible text and wait for the app to go idle after a
 * tap. The response builders return factories, so each request gets its own MockResponse.
 */
package com.wang.ssts.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.MockResponse

/** Shared steps of the ui tests: what a user looks at and taps. */
/** A taller screen than Robolectric's 320x470dp, so that the lower buttons of a page are on it.
 *  (Wider ones keep Compose's dialogs from settling under Robolectric.) */
const val PHONE = "w320dp-h720dp"

typealias AppRule = AndroidComposeTestRule<*, *>

fun ComposeTestRule.tab(name: String) {
    // The Tab role keeps a page title with the same text from matching.
    onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    waitForIdle()
}

/** Waits until a node with [text] (substring) shows. */
fun AppRule.waitText(text: String, substring: Boolean = false, ms: Long = 10_000) =
    waitUntil(ms) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.click(text: String, substring: Boolean = false) {
    // onNode fails unless exactly one node has the text.
    onNode(hasText(text, substring)).performClick()
    waitForIdle()
}

/** The WebView of the page screen on top. */
fun AppRule.webView(): WebView? {
    // Searches the view tree depth-first, so the first WebView in child order wins; null means
    // there is none.
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) }
    }
    return find(activity.window.decorView)
}

/**
 * Returns a factory rather than a response, so a route can serve it again and wrap it, as with a
 * header delay.
 */
fun json(body: String) = { MockResponse().setHeader("Content-Type", "application/json").setBody(body) }
fun html(body: String) = { MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(body) }
