/*
 * Runs a full download cycle for one four-episode book. The cycle covers two downloads at once
 * with a third queued, a failure that is retried, a download cut off and resumed after Downloads
 * reloads its state from disk, offline playback of a finished file, and deletion from the shelf's
 * 已下载 tab. The server's answers change through the failing and slow flags captured by the route
 * lambdas. Throttled bodies keep downloads in progress long enough to observe. The asserts read
 * Downloads.items, keyed by source id, book URL and episode URL.
 */
package com.wang.ssts.ui

import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.AppLog
import com.wang.ssts.core.Book
import com.wang.ssts.core.DownloadStatus.*
import com.wang.ssts.core.Downloads
import com.wang.ssts.player.DownloadService
import com.wang.ssts.player.Player
import com.wang.ssts.player.wav
import com.wang.ssts.player.wavResponse
import com.wang.ssts.routes
import com.wang.ssts.ui.UserSteps.tap
import com.wang.ssts.ui.UserSteps.waitFor
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Downloading episodes from the detail screen, and the shelf's 已下载 tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class DownloadsTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    /**
     * Expected length of each finished file: the same wav(3) bytes the server sends.
     */
    private val size = wav(3).size.toLong()
    /**
     * Looks up the download for episode n of this book; the !! fails the test if it was never
     * queued.
     */
    private fun item(n: Int) = Downloads.items[Downloads.key("test-a", "/a/book/1", "/a/ep/$n")]!!
    /**
     * Takes Any so it can be compared with the DownloadStatus entries imported by name.
     */
    private fun count(status: Any) = Downloads.items.values.count { it.status == status }

    @Test
    fun downloadRetryResumeAndPlayOffline() {
        var failing = true
        var slow = true
        val server = MockWebServer()
        val wav = { wavResponse(wav(3)) }
        server.routes(mapOf(
            "/a/book/1" to { MockResponse().setBody("""{"title":"丙书","episodes":[""" +
                (1..4).joinToString(",") { """{"title":"丙$it","url":"/a/ep/$it"}""" } + "]}") },
            "/media/1.wav" to { wav().throttleBody(4096, 200, TimeUnit.MILLISECONDS) },
            "/media/2.wav" to { wav().throttleBody(4096, 200, TimeUnit.MILLISECONDS) },
            "/media/3.wav" to { if (failing) MockResponse().setResponseCode(500) else wav() },
            "/media/4.wav" to { if (slow) wav().throttleBody(1024, 1, TimeUnit.SECONDS) else wav() },
        ) + (1..4).associate { "/a/ep/$it" to { MockResponse().setBody("""{"url":"/media/$it.wav"}""") } })
        TestPlugin.install(server)
        rule.runOnUiThread { Nav.openBook(Book(bookUrl = "/a/book/1", sourceId = "test-a")) }
        rule.waitFor { rule.onAllNodes(hasText("丙4")).fetchSemanticsNodes().isNotEmpty() }

        // three episodes: two download at once while the third waits, with progress
        repeat(3) { rule.onAllNodesWithContentDescription("下载").onFirst().performClick() }
        rule.waitFor { count(Downloading) == 2 }
        assertEquals(Queued, item(3).status)
        rule.waitFor { item(1).progress in 0.01f..0.99f }
        val app = shadowOf(rule.activity.application)
        // Finds the intent that started DownloadService and builds the service from it, so its
        // foreground notification can be read.
        val started = generateSequence { app.nextStartedService }.first { it.component?.className == DownloadService::class.java.name }
        val service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1).get()
        // The title counts all three queued episodes.
        assertEquals("正在下载 3 集", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))

        // Episodes 1 and 2 finish and episode 3 fails on the 500; the wait allows 20 s.
        rule.waitFor(20_000) { count(Done) == 2 && count(Failed) == 1 }
        for (n in 1..2) assertEquals(size, File(item(n).path).length())
        rule.onAllNodesWithContentDescription("已下载").assertCountEquals(2)
        // the service stops once nothing is left to download
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shadowOf(service).isStoppedBySelf)

        // the failed one shows why, and downloads on retry
        rule.onNodeWithContentDescription("下载失败").performClick()
        // The failure detail names the server's status code.
        rule.onNodeWithText("服务器返回 500").assertExists()
        failing = false
        rule.tap("重试")
        rule.waitFor { item(3).status == Done }

        // a download cut off by a restart resumes when the app starts again
        rule.onAllNodesWithContentDescription("下载").onFirst().performClick()
        // Episode 4 is the only one left with a 下载 button.
        rule.waitFor { item(4).status == Downloading }
        UserSteps.flushDisk()
        val index = File(rule.activity.filesDir, "downloads.json")
        // Snapshot of the index taken after flushDisk while episode 4 is mid-download.
        val atExit = index.readText()
        // the process ends: its download thread stops, and what was saved stays as it was
        val cut = item(4).job!!
        rule.runOnUiThread { cut.cancel() }
        rule.waitFor { cut.isCompleted }
        UserSteps.flushDisk()
        // Restoring the snapshot discards anything the cancel wrote, leaving the index as it was
        // at the cut.
        index.writeText(atExit)
        slow = false
        // The maps are cleared before init, so after init they hold only what downloads.json
        // holds; resumePending then restarts episode 4, now at full speed.
        rule.runOnUiThread {
            Downloads.items.clear(); Downloads.books.clear()
            Downloads.init(rule.activity.application)
            Downloads.resumePending()
        }
        rule.waitFor { item(4).status == Done }
        assertEquals(4, count(Done))

        // a downloaded episode plays from its file, with the server gone
        server.shutdown()
        rule.tap("丙1")
        rule.waitFor { AppLog.lines.any { it.endsWith("丙1 → 已下载的文件") } }
        assertEquals("/a/ep/1", Player.currentEpisode?.url)

        // the shelf lists the book; it opens, and its downloads can be deleted
        rule.runOnUiThread { Nav.back() }
        rule.tab("书架")
        rule.tap("已下载")
        rule.onNodeWithText("已下 4 集").assertExists()
        // hasAnyAncestor(hasScrollAction()) picks the title inside the scrolling list, not other
        // text reading 丙书.
        rule.onNode(hasText("丙书") and hasAnyAncestor(hasScrollAction())).performClick()
        assertEquals("丙书", (Nav.stack.last() as DetailScreen).state.record.title)
        rule.runOnUiThread { Nav.back() }
        // Paths are collected before the delete so the files can be checked afterwards.
        val files = Downloads.items.values.map { File(it.path) }
        rule.onNodeWithContentDescription("删除本书下载").performClick()
        rule.tap("删除")
        UserSteps.flushDisk()
        // None of the four files may remain on disk.
        assertFalse(files.any { it.exists() })
        rule.onNodeWithText("还没有下载").assertExists()
    }
}
