/*
 * Keeps cookies in memory per URL host, storing only name=value pairs; get joins a host's pairs
 * into a header string, and set overwrites a same-named cookie.
 */
package com.wang.ssts.core

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

// 只在内存里，App 退出即无
class MemoryCookieStore : CookieStore {
    // host → (name → value)
    private val map = ConcurrentHashMap<String, MutableMap<String, String>>()

    /**
     * Unparseable URLs and URLs without a host all share the "" bucket.
     */
    private fun host(url: String): String = runCatching { URI(url).host ?: "" }.getOrDefault("")

    override operator fun get(url: String): String? {
        val m = map[host(url)] ?: return null
        return if (m.isEmpty()) null else m.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    override fun set(url: String, setCookie: String) {
        val nv = setCookie.substringBefore(';')   // 只取 name=value，丢掉属性（domain/expires…）
        val eq = nv.indexOf('=')
        // Skips values with no '=' or an empty name.
        if (eq <= 0) return
        map.getOrPut(host(url)) { ConcurrentHashMap() }[nv.substring(0, eq).trim()] = nv.substring(eq + 1).trim()
    }
}
