/*
 * Compares the installed versionCode with the one fetched from the update endpoint, publishing a
 * newer UpdateInfo as Compose state and otherwise falling through to Notices.check.
 */
package com.wang.ssts.core

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 应用内版本更新检查。
 * 服务端返回 JSON，versionCode 大于当前版本才提醒。
 */
object Updater {

    // 更新检查 URL 拆成三段异或混淆，运行时才拼回完整 URL。
    private val partA = intArrayOf(50, 96, 189, 75, 254, 67, 22, 217, 97, 198, 101, 53, 242)
    private val partB = intArrayOf(27, 148, 88, 2, 222, 55, 58, 181, 239, 48, 160, 74, 134, 209)
    private val partC = intArrayOf(9, 199, 42, 224, 165, 73, 172, 81, 197, 156, 171, 74)
    private val mask = intArrayOf(90, 19, 199, 46, 145)

    /** 运行时还原检查 URL */
    internal fun checkUrl(): String {
        // The three arrays join into 39 values; each index i is XORed with mask[i % 5] and (i * 7)
        // & 0xFF before the bytes are read as UTF-8, e.g. index 5 uses mask[0] and 35.
        val t = partA + partB + partC
        return ByteArray(t.size) { i -> (t[i] xor mask[i % mask.size] xor (i * 7 and 0xFF)).toByte() }.toString(Charsets.UTF_8)
    }

    /** 判定出有新版本时置为 [UpdateInfo]，应用外壳据此弹窗；保持 null 表示无可用更新 */
    var available: UpdateInfo? by mutableStateOf(null)

    /** 有新版本写入 [available]，无更新/失败则继续检查公告 */
    fun check(context: Context) {
        // PackageInfoCompat returns the long version code, so it compares directly with
        // UpdateInfo.versionCode.
        val localCode = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0),
        )
        // The fetch and parse run on IO, while the write to available happens back on the main
        // dispatcher.
        MainScope().launch {
            val info = runCatching { withContext(Dispatchers.IO) { UpdateInfo.parse(Http.getString(checkUrl())) } }.getOrNull()
            // A network error or bad JSON gives null here, so it leads to the notice check just
            // like an equal or older version, e.g. local 12 and remote 12.
            if (info != null && info.versionCode > localCode) available = info else Notices.check(context)
        }
    }
}
