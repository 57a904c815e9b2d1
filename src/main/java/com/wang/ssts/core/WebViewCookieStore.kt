/*
 * Implements CookieStore by delegating reads and writes to WebView's process-wide CookieManager.
 */
package com.wang.ssts.core

import android.webkit.CookieManager

/** 以 WebView 的 [CookieManager] 作为 Cookie 存取后端（Android 专用） */
class WebViewCookieStore : CookieStore {

    /**
     * Fetched on first use, turning on cookie acceptance once.
     */
    private val manager: CookieManager by lazy {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
        }
    }

    override operator fun get(url: String): String? = manager.getCookie(url)

    override fun set(url: String, setCookie: String) {
        manager.setCookie(url, setCookie)
    }
}
