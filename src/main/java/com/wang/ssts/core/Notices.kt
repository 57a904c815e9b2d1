/*
 * Fetches a remote notice list, picks at most one notice for this Android build, and exposes it
 * through the Compose-observable current property. check reads the app version code and loads the
 * seen map from Settings.sourcePrefs. On the IO dispatcher it downloads the JSON via
 * Http.getString(url()) and hands it to pick, which returns the first entry that passes every
 * filter. On a match, check stores today's date under that notice's id in the seen map and saves
 * it before publishing the notice.
 */
package com.wang.ssts.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 应用公告：拉取一个公告 JSON，按平台/版本/时间/频率筛出一条展示给用户。
 *
 * 拉取失败、解析失败都直接吞掉——公告是可选的，不冒错给用户。
 */
object Notices {
    // 公告文件的拉取地址，按片段异或存放，由 [url] 在运行时还原。
    private val partA = intArrayOf(85, 211, 117, 9, 150, 127, 80, 206, 56, 83, 222, 96, 216, 77)
    private val partB = intArrayOf(234, 150, 24, 167, 156, 83, 168, 208, 86, 160, 70, 204, 125)
    private val partC = intArrayOf(2, 208, 35, 24, 141, 30, 80, 218, 221, 219, 72, 218, 155)
    private val mask = intArrayOf(61, 172, 23, 88, 201, 114)

    // 逐字节与 mask 及位置相关的值异或，还原出地址。
    internal fun url(): String {
        val enc = partA + partB + partC
        // Each entry is XORed with mask[i % 6] and with (i * 11) and 0xFF, so index 7 uses mask[1]
        // and 77; the three parts must be joined in this order.
        val out = ByteArray(enc.size) { i -> (enc[i] xor mask[i % mask.size] xor ((i * 11) and 0xFF)).toByte() }
        return String(out, Charsets.UTF_8)
    }
    private const val SEEN_KEY = "app.noticeSeen"  // id -> 上次展示日期

    /** 当前要展示的公告，null 表示没有。 */
    var current: Notice? by mutableStateOf(null)

    fun check(context: Context) {
        val version = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        MainScope().launch {
            // A missing or corrupt stored value falls back to an empty object, so every notice
            // then counts as unseen.
            val seen = runCatching {
                JSONObject(Settings.sourcePrefs.get(SEEN_KEY) ?: "{}")
            }.getOrDefault(JSONObject())
            // Any network or parse failure, or no match at all, yields null and ends the coroutine
            // without touching stored state or current.
            val notice = runCatching {
                withContext(Dispatchers.IO) { pick(Http.getString(url()), "android", version, seen, Date()) }
            }.getOrNull() ?: return@launch
            // 记录「今天看过了」：无论 once/daily，下次打开要么不再显示、要么次日才显示
            seen.put(notice.id, SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            Settings.sourcePrefs.put(SEEN_KEY, seen.toString())
            Settings.save()
            // The assignment happens on MainScope, so Compose readers of current recompose on the
            // main thread.
            current = notice
        }
    }

    /** 从 JSON 里挑出该展示的那条公告，不该展示返回 null。 */
    internal fun pick(json: String, platform: String, version: Long, seen: JSONObject, now: Date): Notice? {
        val list = JSONObject(json).optJSONArray("notices") ?: return null
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        for (i in 0 until list.length()) {
            val n = list.optJSONObject(i) ?: continue
            val id = n.optString("id")
            // Entries without an id are skipped because the id keys the seen map; enabled defaults
            // to true when absent.
            if (id.isEmpty() || !n.optBoolean("enabled", true)) continue
            if (n.optString("title").isBlank() && n.optString("message").isBlank()) continue
            val platforms = n.optJSONArray("platforms")
            // An absent or empty platforms array matches every platform, and names are compared
            // case-insensitively.
            if (platforms != null && platforms.length() > 0 &&
                (0 until platforms.length()).none { platforms.optString(it).equals(platform, true) }
            ) continue
            // optLong gives 0 for a missing field, and 0 turns that bound off; with min 10 and max
            // 0, every version from 10 upward passes.
            val min = n.optLong("minVersionCode")
            val max = n.optLong("maxVersionCode")
            if (min > 0 && version < min) continue
            if (max > 0 && version > max) continue
            // A missing or unparseable time comes back null and leaves that side of the window
            // open.
            val start = time(n.optString("startTime"))
            val end = time(n.optString("endTime"))
            if (start != null && now.before(start)) continue
            if (end != null && now.after(end)) continue
            val lastSeen = seen.optString(id)
            // Any show value other than always or daily behaves like once, so any recorded date
            // hides the entry. Daily compares yyyy-MM-dd strings, so the entry returns on the next
            // calendar day.
            when (n.optString("show", "once")) {
                "always" -> Unit
                "daily" -> if (lastSeen == today) continue
                else -> if (lastSeen.isNotEmpty()) continue
            }
            val btn = n.optJSONObject("button")
            // The button is kept only when both text and url are non-blank; otherwise both fields
            // become empty strings.
            val hasBtn = !btn?.optString("text").isNullOrBlank() && !btn?.optString("url").isNullOrBlank()
            return Notice(
                id = id,
                title = n.optString("title").trim(),
                message = n.optString("message").trim(),
                dismissible = n.optBoolean("dismissible", true),
                buttonText = if (hasBtn) btn!!.optString("text").trim() else "",
                buttonUrl = if (hasBtn) btn!!.optString("url").trim() else ""
            )
        }
        return null
    }

    private fun time(s: String): Date? {
        val v = s.trim()
        if (v.isEmpty()) return null
        // The date-time pattern is tried first, then the date-only one. Non-lenient parsing
        // rejects out-of-range fields, and a date-only value means midnight at the start of that
        // day.
        for (pattern in listOf("yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
            val d = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(v)
            }.getOrNull()
            if (d != null) return d
        }
        return null
    }
}
