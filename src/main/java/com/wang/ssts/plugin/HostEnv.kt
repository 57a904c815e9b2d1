/*
 * Declares the services a parser calls on its host: string preferences, page sniffing and
 * rendering with a timeout and an acceptance callback, progress per source id, a per-source cache
 * directory, logging and toasts. Implementers must supply these. renderNative, webViewUA,
 * localList and localUri have defaults.
 */
package com.wang.ssts.plugin

import java.io.File
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONException

/**
 * 解析器对宿主的服务集合。本地文件默认不支持,[renderNative] 默认委托 [render]。
 */
interface HostEnv {
    fun getPref(key: String): String
    fun setPref(key: String, value: String?)

    /**
     * sniff's accept only says yes or no to each candidate string, while render's accept returns a
     * String?. Both calls may throw InterruptedException or TimeoutException.
     */
    @Throws(InterruptedException::class, TimeoutException::class)
    fun sniff(
        url: String,
        desktop: Boolean,
        script: String?,
        timeoutMs: Long,
        custom: Boolean,
        accept: (String) -> Boolean
    ): String?

    @Throws(InterruptedException::class, TimeoutException::class)
    fun render(
        url: String,
        desktop: Boolean,
        script: String?,
        timeoutMs: Long,
        accept: (String) -> String?
    ): String?

    /** 原生浏览器渲染;默认委托 [render]。 */
    @Throws(InterruptedException::class, TimeoutException::class)
    fun renderNative(url: String, script: String?, timeoutMs: Long, accept: (String) -> String?): String? =
        render(url, false, script, timeoutMs, accept)
    fun progress(sourceId: String, info: String?)
    fun cacheDir(sourceId: String): File
    /** WebView 的 User-Agent;默认空。 */
    fun webViewUA(): String = ""
    fun log(message: String)
    fun toast(message: String)

    // 本地文件。默认抛出"不支持"。
    @Throws(JSONException::class)
    fun localList(dirId: String): JSONArray =
        throw UnsupportedOperationException("这里不支持本地文件")

    /**
     * Like localList, this throws UnsupportedOperationException unless an implementation overrides
     * it.
     */
    fun localUri(id: String): String =
        throw UnsupportedOperationException("这里不支持本地文件")
}
