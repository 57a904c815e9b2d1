/*
 * io runs blocking work on the IO dispatcher, and loginScreen builds a WebScreen from an entry's
 * login settings.
 */
package com.wang.ssts.ui

import com.wang.ssts.plugin.SourceEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** 在 IO 线程跑阻塞代码，协程取消时中断其所在线程。 */
suspend fun <T> io(block: () -> T): T =
    withContext(Dispatchers.IO) { runInterruptible(block = block) }

/**
 * The page stays open until the user closes it, since autoClose is false, and cookies keep their
 * default of not being cleared.
 */
fun loginScreen(entry: SourceEntry, onClosed: () -> Unit) = WebScreen(
    title = "${entry.name} · 登录",
    url = entry.source.loginUrl,
    desktop = entry.source.loginDesktop,
    autoClose = false,
    script = entry.source.loginScript,
    altUrl = entry.source.loginAltUrl,
    onClosed = onClosed,
)
