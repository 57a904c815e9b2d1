package com.wang.ssts.core

/**
 * 单次 HTTP 请求的可选项。默认是不带额外头的 GET。
 */
class RequestOptions(
    val desktop: Boolean = false,
    val method: String = "GET",
    val body: String? = null,
    /** 请求体的类型，null 表示默认。 */
    val contentType: String? = null,
    /** 额外请求头，k/v 是真实头名和值。空=不加。 */
    val headers: Map<String, String> = emptyMap(),
    /** 强制响应编码，null 表示不指定。 */
    val encoding: String? = null
)
