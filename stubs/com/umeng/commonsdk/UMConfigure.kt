// Stand-in for the Umeng analytics SDK, which no registry serves: only the members SstsApp calls.
// It records nothing and sends nothing.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    fun preInit(context: Context, appKey: String, channel: String) {}

    /**
     * Like preInit, ignores its arguments and sets nothing up, whereas the real calls initialise
     * the SDK with the app key and channel.
     */
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String) {}
}
