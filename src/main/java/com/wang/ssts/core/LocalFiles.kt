/*
 * Lists the contents of a folder the user picked through the Storage Access Framework, whose tree
 * URI is read from Settings.localFolderUri, and maps entry ids back to document URIs, recomputing
 * them on every call with no cache. Both list and uri go through tree(), which throws a readable
 * error while no folder is chosen. list queries one level of children into JSON and turns
 * permission or missing-folder failures into IllegalStateException with guidance text. displayName
 * works only by parsing the URI string, without a query.
 */
package com.wang.ssts.core

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import org.json.JSONArray
import org.json.JSONObject

// 本地书籍：用户通过 SAF 选的文件夹。
// 这里只做枚举与文件 uri 的动态映射（不缓存）。
object LocalFiles {

    private fun tree(): Uri {
        val t = Settings.localFolderUri
        if (t.isEmpty()) throw IllegalStateException("还没有选择本地文件夹：到“设置 → 本地文件”里选择")
        return Uri.parse(t)
    }

    /** 枚举一层：返回 [{id, name, isDir, size}]（dirId 为空=根）。隐藏项目（.开头）跳过。 */
    fun list(context: Context, dirId: String): JSONArray {
        val t = tree()
        // An empty dirId falls back to the tree's own document id, so list(context, "") enumerates
        // the chosen folder's root.
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(
            t, dirId.ifEmpty { DocumentsContract.getTreeDocumentId(t) },
        )
        val proj = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        val arr = JSONArray()
        try {
            context.contentResolver.query(uri, proj, null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    // Rows with a null display name are dropped along with dot-prefixed ones.
                    val name = c.getString(1) ?: continue
                    if (name.startsWith(".")) continue
                    arr.put(JSONObject().put("id", c.getString(0)).put("name", name)
                        .put("isDir", c.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR)
                        .put("size", if (c.isNull(3)) 0L else c.getLong(3)))
                }
            }
        } catch (e: SecurityException) {
            // 无权访问所选文件夹——给明确指引，不甩堆栈
            throw IllegalStateException("没有权限访问所选的文件夹，请到“设置 → 本地文件”里重新选择")
        } catch (e: IllegalArgumentException) {
            // 文件夹已被删除等，同理
            throw IllegalStateException("所选的文件夹已经不存在，请到“设置 → 本地文件”里重新选择")
        }
        return arr
    }

    /** 文件条目 id → 所选文件夹下该文档的 uri 字符串。 */
    fun uri(id: String): String =
        DocumentsContract.buildDocumentUriUsingTree(tree(), id).toString()

    /** 文件夹的展示名（取树文档 id 的最后一段），给界面渲染用（不发请求）。 */
    fun displayName(uri: String): String = runCatching {
        val docId = DocumentsContract.getTreeDocumentId(Uri.parse(uri))
        // For example, docId "primary:Books/Comics/" becomes "Books/Comics/", then "Books/Comics",
        // then "Comics"; "primary:" yields "", and that or any parse failure gives the fallback
        // label.
        docId.substringAfter(':').trimEnd('/').substringAfterLast('/')
    }.getOrElse { "" }
            .ifEmpty { "内部存储" }
}
