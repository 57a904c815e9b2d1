/*
 * Writes each message to the Android log under tag ssts and posts a timestamped copy onto the
 * observable lines list; e reuses i.
 */
package com.wang.ssts.core

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 应用内日志：除写入 [Log] 外，还追加到 [lines] 供界面显示。
 * [lines] 在主线程追加，超过 [maxLines] 后裁掉最旧一段。
 */
object AppLog {
    private const val maxLines = 600
    val lines: SnapshotStateList<String> = mutableStateListOf()

    fun i(message: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val line = "$time  $message"
        Log.i("ssts", message)
        mainHandler.post {
            lines.add(line)
            // Trims in one block of 100: at 601 entries the oldest 100 go, leaving 501.
            if (lines.size > maxLines) lines.removeRange(0, maxLines - 500)
        }
    }

    // 异常打一句话即可，不输出 Android 堆栈
    fun e(message: String, error: Throwable) {
        i(message + "：" + (error.message ?: error.javaClass.simpleName))
    }
}
