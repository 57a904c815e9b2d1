/*
 * Wraps a single shared OkHttp client that sends requests built from RequestOptions and returns
 * either the raw response, the decoded text, the status code or the final URL. Cookies bypass
 * OkHttp's own jar: a network interceptor reads from and writes to the replaceable cookies store
 * on every request. Any explicit Cookie header wins over stored cookies with the same name.
 * Response text is decoded with the caller's encoding, then the response header charset, then a
 * meta tag sniffed from the body, then UTF-8.
 */
package com.wang.ssts.core

import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * HTTP 基础设施。
 *
 * - 默认移动端 UA（Pixel 7 / Chrome 128），PC 端切换到桌面 Edge UA。
 * - 默认发送空的 Accept-Language，上层可通过 headers 覆盖。
 * - Cookie 通过可插拔的 [cookies] 存储自动注入（默认 [MemoryCookieStore]，可换成其他实现）。
 * - 内置 charset 嗅探：优先用调用方传入的 encoding，否则按响应头，最后按 meta/UTF-8 兜底。
 */
object Http {

    const val DEFAULT_MOBILE_UA =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/128.0.0.0 Mobile Safari/537.36"

    const val DEFAULT_DESKTOP_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36 Edg/128.0.0.0"

    /** Cookie 持久化层，默认内存版，可替换。 */
    @Volatile
    var cookies: CookieStore = MemoryCookieStore()

    /** UA 提供者：移动/PC 两套，可替换。 */
    @Volatile
    var userAgent: (desktop: Boolean) -> String = { desktop ->
        if (desktop) DEFAULT_DESKTOP_UA else DEFAULT_MOBILE_UA
    }

    /**
     * The built-in cookie jar is disabled so that the interceptor below is the only cookie path.
     * The interceptor reads the cookies property on each call, so replacing the store takes effect
     * for later requests.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .cookieJar(CookieJar.NO_COOKIES)
        .addNetworkInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val url = request.url.toString()
                // A store that throws is treated as having no cookies, so the request is still
                // sent.
                val stored = runCatching { cookies.get(url) }.getOrNull()
                val explicit = request.header("Cookie")
                // 同名键以显式 header 为准，避免重复 cookie 头。
                val merged = mergeCookies(stored, explicit)
                val finalRequest = if (merged != null) {
                    request.newBuilder().header("Cookie", merged).build()
                } else request
                val response = chain.proceed(finalRequest)
                // Each Set-Cookie header is saved under the URL of the request sent on this hop,
                // and store failures are ignored.
                for (setCookie in response.headers("Set-Cookie")) {
                    runCatching { cookies.set(url, setCookie) }
                }
                return response
            }
        })
        .build()

    /**
     * With stored "a=1; b=2" and explicit "b=9", the explicit keys are {b}, so only "a=1" is kept
     * and the result is "a=1; b=9". The explicit string is appended unchanged.
     */
    private fun mergeCookies(stored: String?, explicit: String?): String? {
        if (stored.isNullOrBlank()) return explicit
        if (explicit.isNullOrBlank()) return stored
        val explicitKeys = explicit.split(';').map { it.substringBefore('=').trim() }.toSet()
        val kept = stored.split(';').map { it.trim() }
            .filter { it.isNotEmpty() && it.substringBefore('=').trim() !in explicitKeys }
        return (kept + explicit).joinToString("; ")
    }

    /** 执行请求，返回原始 [Response]；调用方负责关闭响应体。 */
    @Throws(IOException::class)
    fun execute(url: String, options: RequestOptions? = null): Response {
        val opt = options ?: RequestOptions()
        val builder = Request.Builder().url(url)
            .header("User-Agent", userAgent(opt.desktop))
            .header("Accept", "text/html,application/json,application/xhtml+xml,*/*;q=0.8")
            .header("Accept-Language", "")

        // A Content-Type entry in headers overrides opt.contentType. It is not set as a header
        // because the request body carries the media type.
        var contentType = opt.contentType ?: "application/x-www-form-urlencoded"
        for ((name, value) in opt.headers) {
            if (name.equals("Content-Type", ignoreCase = true)) {
                contentType = value
                continue
            }
            builder.header(name, value)
        }

        val method = opt.method.uppercase()
        val requestBody = if (opt.body != null) {
            val charset = opt.encoding?.let(::charsetOf) ?: Charsets.UTF_8
            // Without an encoding, "application/json" becomes "application/json; charset=utf-8",
            // and the body bytes are encoded with that same charset.
            if (!contentType.contains("charset", ignoreCase = true)) {
                contentType += "; charset=${charset.name().lowercase()}"
            }
            opt.body.toByteArray(charset).toRequestBody(contentType.toMediaType())
        } else if (method == "POST" || method == "PUT") {
            ByteArray(0).toRequestBody()
        } else null
        builder.method(method, requestBody)

        // The caller must close the returned response.
        return client.newCall(builder.build()).execute()
    }

    /** 取响应体文本，多数情况用这个。 */
    fun getString(url: String, options: RequestOptions? = null): String {
        // Non-2xx responses throw IOException after the response is closed by use.
        execute(url, options).use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} ${response.message} $url")
            }
            val bytes = response.body?.bytes() ?: ByteArray(0)
            // An encoding given in options takes priority over the charset from the response
            // header.
            val encoding = options?.encoding ?: response.body?.contentType()?.charset()?.name()
            return decode(bytes, encoding)
        }
    }

    /** 只取状态码。 */
    @Throws(IOException::class)
    fun status(url: String, options: RequestOptions? = null): Int =
        execute(url, options).use { it.code }

    /** 跟随重定向后的最终 URL。 */
    @Throws(IOException::class)
    fun finalUrl(url: String, options: RequestOptions? = null): String =
        execute(url, options).use { it.request.url.toString() }

    // ---- 内置编码转换 ----

    private val metaCharset = Regex("<meta[^>]+charset\\s*=\\s*[\"']?([\\w-]+)", RegexOption.IGNORE_CASE)

    fun decode(bytes: ByteArray, charset: String?): String {
        val tag = charset?.let(::charsetOf)
            ?: run {
                // ISO-8859-1 maps each byte to one char, so the meta regex can scan the first 4096
                // bytes whatever the real encoding.
                val head = String(bytes, 0, minOf(bytes.size, 4096), Charsets.ISO_8859_1)
                metaCharset.find(head)?.let { charsetOf(it.groupValues[1]) }
            }
        // An unknown charset name from any source resolves to null and falls through to UTF-8.
        val resolved = tag ?: Charsets.UTF_8
        val text = String(bytes, resolved)
        // 去掉 BOM。
        return if (text.isNotEmpty() && text[0] == '\uFEFF') text.substring(1) else text
    }

    /**
     * Returns null instead of throwing for illegal or unsupported names.
     */
    fun charsetOf(name: String): Charset? = runCatching {
        Charset.forName(name.trim().lowercase())
    }.getOrNull()
}
