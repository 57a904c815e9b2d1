/*
 * Feeds Notices.pick a notices JSON built from short notice strings, with platform android,
 * version 5, a fixed clock and a map from each id to the day it was last seen. Each check then
 * asserts which id comes back, or that none does.
 */
package com.wang.ssts.core

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which notice Notices.pick shows, for app version 5 on 2024-06-15 12:00. */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val now = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-06-15 12:00")!!
    private val seen = JSONObject("""{"once":"2024-01-01","daily":"2024-06-15","always":"2024-06-15","daily2":"2024-06-14"}""")

    /**
     * Each notice gets an id and a title; extra, when given, is appended as further raw JSON
     * fields.
     */
    private fun n(id: String, extra: String = "") = """{"id":"$id","title":"标题"${if (extra.isEmpty()) "" else ",$extra"}}"""
    private fun pick(vararg notices: String) =
        Notices.pick("""{"notices":[${notices.joinToString(",")}]}""", "android", 5, seen, now)

    @Test
    fun showRules() {
        // once: only while never seen; daily: not again today; always: every time
        assertEquals("always", pick(n("once"), n("daily", "\"show\":\"daily\""), n("always", "\"show\":\"always\""))?.id)
        // daily2 was last seen the day before now, so unlike daily it shows again.
        assertEquals("daily2", pick(n("daily2", "\"show\":\"daily\""))?.id)
        assertEquals("fresh", pick(n("fresh"))?.id)
        // Neither shows: one is disabled, and the other has a blank title and an empty message.
        assertNull(pick(n("off", "\"enabled\":false"), """{"id":"empty","title":" ","message":""}"""))
    }

    @Test
    fun platformVersionAndTimeWindow() {
        assertNull(pick(n("p", "\"platforms\":[\"ios\"]")))
        // Platform names match regardless of case.
        assertEquals("p", pick(n("p", "\"platforms\":[\"iOS\",\"ANDROID\"]"))?.id)
        assertNull(pick(n("v", "\"minVersionCode\":6"), n("w", "\"maxVersionCode\":4")))
        assertEquals("v", pick(n("v", "\"minVersionCode\":5,\"maxVersionCode\":5"))?.id)
        // t starts a minute after now. u's endTime gives only the day, which counts as already
        // ended at midday; the next line shows that a day-only startTime counts as started.
        assertNull(pick(n("t", "\"startTime\":\"2024-06-15 12:01\""), n("u", "\"endTime\":\"2024-06-15\"")))
        assertEquals("t", pick(n("t", "\"startTime\":\"2024-06-15\",\"endTime\":\"2024-06-15 12:30\""))?.id)
    }

    @Test
    fun buttonNeedsTextAndAddress() {
        // Button text comes back trimmed.
        val full = pick(n("b", "\"button\":{\"text\":\" 去看看 \",\"url\":\"https://example.invalid/n\"}"))!!
        assertEquals("去看看" to "https://example.invalid/n", full.buttonText to full.buttonUrl)
        // Without a url the whole button is dropped, and both fields are empty.
        val half = pick(n("b", "\"button\":{\"text\":\"去看看\"}"))!!
        assertEquals("" to "", half.buttonText to half.buttonUrl)
    }
}
