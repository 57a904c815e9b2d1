/*
 * Stands up a documents provider serving a fixed folder tree and walks the local-files source
 * through picking it, browsing it and playing from it. The Activity result for
 * ACTION_OPEN_DOCUMENT_TREE carries a tree URI on Folder's "test.docs" authority, and the app
 * keeps a persisted read grant for it. Browsing then queries Folder for each document id, turning
 * folders into books and the audio under them, subfolders included, into episodes. Playing
 * resolves an episode id back to a document URI under the tree.
 */
package com.wang.ssts.ui

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.core.AppLog
import com.wang.ssts.core.Downloads
import com.wang.ssts.core.LocalFiles
import com.wang.ssts.player.Player
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.ui.UserSteps.tap
import com.wang.ssts.ui.UserSteps.waitFor
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A folder the user picks, as a documents app serves it: document id → (name, children or size). */
class Folder : ContentProvider() {
    /**
     * Keys are folder ids; each value lists (child id, display name). A child is a folder only if
     * its id is also a key, so "h", "c" and the files all come back as audio.
     */
    private val docs = mapOf(
        "primary:有声书" to listOf("d1" to "三体", "h" to ".隐藏"),
        "d1" to listOf("f10" to "第10集.mp3", "f2" to "第2集.mp3", "s" to "番外", "c" to "封面.jpg"),
        "s" to listOf("f3" to "特别篇.m4a"),
    )

    /**
     * Fills rows in the order id, name, MIME type, size, so the caller's projection must ask for
     * those four columns in that order; an unknown id yields an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(projection).apply {
            docs[DocumentsContract.getDocumentId(uri)].orEmpty().forEach { (id, name) ->
                addRow(arrayOf(id, name, if (id in docs) Document.MIME_TYPE_DIR else "audio/mpeg", 1000L))
            }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The local source browses and plays a picked folder, and refuses to download from it. */
@RunWith(RobolectricTestRunner::class)
class LocalFilesTest {
    val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)

    @Test
    fun pickBrowseAndPlayAFolder() {
        // Registers Folder under "test.docs" so content resolver queries for URIs on that
        // authority reach it.
        Robolectric.setupContentProvider(Folder::class.java, "test.docs")
        val tree = DocumentsContract.buildTreeDocumentUri("test.docs", "primary:有声书")
        rule.tab("设置")
        rule.onNodeWithText("本地文件").performScrollTo().performClick()
        // The tap only starts an activity for a result; the test plays the system picker by
        // answering it with receiveResult.
        val ask = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.action)
        rule.runOnUiThread {
            shadowOf(rule.activity).receiveResult(ask, Activity.RESULT_OK,
                Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
        }
        rule.onNodeWithText("已选：有声书", substring = true).assertExists()
        // Passing with the persistable flag lets the app take a persisted read permission, which
        // this checks on the tree URI.
        assertTrue(rule.activity.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission })

        // 发现 opens the local source (the only one): folders are books, audio files below are episodes
        rule.tab("发现")
        rule.waitFor { rule.onAllNodes(hasText("三体")).fetchSemanticsNodes().isNotEmpty() }
        rule.tap("三体")
        val state = (Nav.stack.last() as DetailScreen).state
        rule.waitFor { !state.loading }
        // Episodes from the 番外 subfolder carry its name as a prefix, file extensions are dropped,
        // 第2集 comes before 第10集 by number, and 封面.jpg is left out although Folder reports it as
        // audio/mpeg, so it is excluded by its name. Each url is the document id.
        assertEquals(listOf("番外/特别篇" to "f3", "第2集" to "f2", "第10集" to "f10"), state.all.map { it.title to it.url })

        rule.onAllNodesWithContentDescription("下载").onFirst().performClick()
        rule.onNodeWithText("本地文件本来就在手机上，不需要下载").assertExists()
        // The refusal adds nothing to the download queue.
        assertTrue(Downloads.items.isEmpty())

        rule.tap("第2集")
        val file = LocalFiles.uri("f2")
        // The episode's id resolves to a document URI built under the picked tree, not a plain
        // document URI.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "f2").toString(), file)
        rule.waitFor { AppLog.lines.any { it.endsWith("[本地文件] 第2集 → $file") } }
        // The player keeps the document id as the episode url and tags the book with the local
        // source id.
        assertEquals(Plugins.LOCAL_SOURCE_ID to "f2", Player.book?.sourceId to Player.currentEpisode?.url)
    }
}
