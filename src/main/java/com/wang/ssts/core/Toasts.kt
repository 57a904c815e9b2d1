/*
 * Sends toast texts to collectors through a shared flow; show never suspends.
 */
package com.wang.ssts.core

import kotlinx.coroutines.flow.MutableSharedFlow

object Toasts {

    val flow = MutableSharedFlow<String>(extraBufferCapacity = 8)

    fun show(message: String) {
        flow.tryEmit(message)
    }
}
