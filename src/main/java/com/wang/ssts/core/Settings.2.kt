package com.wang.ssts.core

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// 通用基础设施：后台磁盘执行器、主线程 Handler、原子写文件

/** 后台单线程磁盘执行器 */
val diskExecutor: ExecutorService = Executors.newSingleThreadExecutor()

val mainHandler = Handler(Looper.getMainLooper())

/** 原子写文件：先写 .tmp 再 rename，rename 失败则直接写目标文件；在磁盘执行器上异步执行，异常被吞掉 */
fun writeAtomically(file: File, text: String) {
    // Every write runs on the one disk thread, so writes to the same file land in submission
    // order.
    diskExecutor.execute {
        // Exceptions are swallowed; callers get no signal that a write failed.
        runCatching {
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(file)) {
                file.writeText(text)
                tmp.delete()
            }
        }
    }
}
