package com.wang.ssts.core

/** 宿主提供的 Cookie 仓库。 */
interface CookieStore {
    /** 取指定 url 下已存的 Cookie。 */
    operator fun get(url: String): String?

    /** 把服务器 Set-Cookie 写入仓库。 */
    fun set(url: String, setCookie: String)
}
