/*
 * Exposes host services to plugin scripts: HTTP through Http, WebView rendering and media sniffing
 * through HostEnv, local files, per-source preferences, cache files, and encoding and hash
 * helpers. Most calls that can fail return a JSON string: {"v": result} on success, or {"e":
 * message, "c": interrupted} on failure, so scripts receive errors as data. guard builds this
 * envelope, and status, render and sniff build it inline. Script-supplied option JSON is parsed
 * into RequestOptions by options. Preferences and cache files are keyed by the source id.
 */
package com.wang.ssts.plugin

import com.wang.ssts.core.Http
import com.wang.ssts.core.RequestOptions
import com.wang.ssts.core.str
import java.io.File
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import org.mozilla.javascript.Context
import org.mozilla.javascript.Function
import org.mozilla.javascript.Undefined

/** 插件脚本可调用的宿主 API。 */
class HostApi(private val engine: PluginEngine, private val id: String, private val name: String) {
    /**
     * Reads engine.env on every access instead of keeping a copy.
     */
    private val env: HostEnv get() = engine.env

    /** 本对象所属的源 id。 */
    val sourceId: String get() = id

    fun userAgent(desktop: Boolean): String = Http.userAgent(desktop)
    fun webViewUA(): String = env.webViewUA()

    /**
     * A null result is stored as JSONObject.NULL, so "v" is always present on success; a failure
     * without a message falls back to the exception's simple class name.
     */
    private fun guard(block: () -> Any?): String = try {
        JSONObject().put("v", block() ?: JSONObject.NULL).toString()
    } catch (e: Throwable) {
        // 不吞中断：恢复线程的中断标志，并以 c=true 告知脚本这是一次中断。
        val interrupted = e is InterruptedException ||
            (e is InterruptedIOException && Thread.currentThread().isInterrupted)
        // By Java convention, the flag is already cleared when InterruptedException is thrown, so
        // setting it again lets later blocking calls on this thread still see the interruption.
        if (interrupted) Thread.currentThread().interrupt()
        JSONObject().put("e", e.message ?: e.javaClass.simpleName).put("c", interrupted).toString()
    }

    // ---- HTTP ----
    private fun options(json: String?): RequestOptions {
        // A null options string yields default RequestOptions.
        if (json == null) return RequestOptions()
        val o = JSONObject(json)
        val headers = mutableMapOf<String, String>()
        // Headers whose value is JSON null are skipped.
        o.optJSONObject("headers")?.let { h ->
            for (k in h.keys()) if (!h.isNull(k)) headers[k] = h.getString(k)
        }
        // method falls back to "GET" and contentType and encoding become null when o.str gives an
        // empty string; body is null when the key is absent or JSON null.
        return RequestOptions(
            desktop = o.optBoolean("desktop"),
            method = o.str("method").ifEmpty { "GET" },
            body = if (o.isNull("body")) null else o.getString("body"),
            contentType = o.str("contentType").ifEmpty { null },
            headers = headers,
            encoding = o.str("encoding").takeIf { it.isNotEmpty() },
        )
    }

    fun request(url: String, opts: String?): String = guard { Http.getString(url, options(opts)) }

    /**
     * urls is a JSON array; the result is a JSON array in the same order, with null in the slot of
     * any URL whose request failed.
     */
    fun requestAll(urls: String, opts: String?, concurrency: Int): String = guard {
        val arr = JSONArray(urls)
        // A leading '[' (after whitespace) means a JSON array with one options object per URL
        // index; otherwise opts is a single options object shared by every URL.
        val o = if (opts != null && opts.trimStart().startsWith("[")) JSONArray(opts) else null
        // In per-index mode, base is the default options, used for indices that have no object.
        val base = options(if (o != null) null else opts)
        // Pool size is clamped to the range 1..8, so 0 gives 1 and 20 gives 8.
        val pool = Executors.newFixedThreadPool(concurrency.coerceIn(1, 8))
        try {
            val futures = (0 until arr.length()).map { i ->
                pool.submit<String?> {
                    // Each URL is wrapped separately, so one failure leaves null at its index
                    // instead of failing the whole batch.
                    runCatching {
                        val url = arr.getString(i)
                        val req = if (o != null) {
                            o.optJSONObject(i)?.toString()?.let { options(it) } ?: base
                        } else {
                            base
                        }
                        Http.getString(url, req)
                    }.getOrNull()
                }
            }
            // Waiting on futures in submission order keeps input order; null becomes
            // JSONObject.NULL so the slot stays in the array.
            val results = futures.map { it.get() ?: JSONObject.NULL }
            JSONArray(results)
        } finally {
            // Runs even if a get throws, so worker threads do not outlive the call.
            pool.shutdownNow()
        }
    }

    fun finalUrl(url: String, opts: String?): String = guard { Http.finalUrl(url, options(opts)) }

    fun status(url: String, opts: String?): String {
        return try {
            JSONObject().put("v", Http.status(url, options(opts))).toString()
        } catch (e: Throwable) {
            val interrupted = e is InterruptedException ||
                (e is InterruptedIOException && Thread.currentThread().isInterrupted)
            if (interrupted) Thread.currentThread().interrupt()
            JSONObject().put("e", e.message ?: e.javaClass.simpleName).put("c", interrupted).toString()
        }
    }

    /** 整响应形态：不管 2xx/4xx 都返回 {status, body}（请求失败/中断才报错）。 */
    fun fetch(url: String, opts: String?): String = guard {
        // The response is closed by use; the body is decoded with the encoding from the options,
        // otherwise with the Content-Type charset, and a missing body decodes as empty bytes.
        val req = options(opts)
        Http.execute(url, req).use { res ->
            JSONObject()
                .put("status", res.code)
                .put("body", Http.decode(res.body?.bytes() ?: ByteArray(0), req.encoding ?: res.body?.contentType()?.charset()?.name()))
        }
    }

    /**
     * A null baseUrl becomes an empty string; the element is bound to the engine's script scope.
     */
    fun parseHtml(html: String, baseUrl: String?): JsElement =
        JsElement(Jsoup.parse(html, baseUrl ?: ""), engine.scope)

    // ---- WebView ----
    fun render(url: String, opts: String?, parse: Any?): String {
        // If parse is not a script Function, the callback returns the HTML unchanged; a parse
        // result of undefined maps to null.
        return try {
            val o = JSONObject(opts ?: "{}")
            val f = parse as? Function
            val cb = { html: String ->
                if (f == null) html else {
                    val r = f.call(Context.getCurrentContext(), engine.scope, engine.scope, arrayOf(html))
                    if (r === Undefined.instance) null else r?.let { Context.toString(it) }
                }
            }
            val script = o.str("script").ifEmpty { null }
            // Timeout defaults to 25000 when the option is absent.
            val timeout = o.optLong("timeout", 25000)
            // The nativeUA option selects renderNative, which takes no desktop flag.
            val v = if (o.optBoolean("nativeUA")) env.renderNative(url, script, timeout, cb)
            else env.render(url, o.optBoolean("desktop"), script, timeout, cb)
            JSONObject().put("v", v ?: JSONObject.NULL).toString()
        } catch (e: Throwable) {
            val interrupted = e is InterruptedException ||
                (e is InterruptedIOException && Thread.currentThread().isInterrupted)
            if (interrupted) Thread.currentThread().interrupt()
            JSONObject().put("e", e.message ?: e.javaClass.simpleName).put("c", interrupted).toString()
        }
    }

    fun sniff(url: String, opts: String?, validate: Any?): String {
        return try {
            val o = JSONObject(opts ?: "{}")
            val f = validate as? Function
            val desktop = o.optBoolean("desktop")
            val script = o.str("script").ifEmpty { null }
            val timeout = o.optLong("timeout", 25000)
            // Without validate, isMediaUrl decides; with it, the script result is coerced to a
            // boolean, and any exception counts as false.
            val pred = { u: String ->
                if (f == null) isMediaUrl(u)
                else runCatching { Context.toBoolean(f.call(Context.getCurrentContext(), engine.scope, engine.scope, arrayOf(u))) }.getOrDefault(false)
            }
            // f != null tells env whether a custom validator is in use.
            val v = env.sniff(url, desktop, script, timeout, f != null, pred)
            JSONObject().put("v", v ?: JSONObject.NULL).toString()
        } catch (e: Throwable) {
            val interrupted = e is InterruptedException ||
                (e is InterruptedIOException && Thread.currentThread().isInterrupted)
            if (interrupted) Thread.currentThread().interrupt()
            JSONObject().put("e", e.message ?: e.javaClass.simpleName).put("c", interrupted).toString()
        }
    }

    // ---- 本地 ----
    fun localList(dirId: String): String = guard { env.localList(dirId) }

    fun localUri(id: String): String = env.localUri(id)

    /**
     * Any exception or missing entry gives an empty string.
     */
    fun cookies(url: String): String = runCatching { Http.cookies[url] }.getOrNull() ?: ""

    // ---- 偏好（按源命名空间）----
    fun getPref(key: String): String = env.getPref("$id.$key")
    fun setPref(key: String, value: String?) = env.setPref("$id.$key", value)

    // ---- UI / 调试 ----
    fun toast(message: String) = env.toast(message)
    /**
     * Prefixes the source name to each log line.
     */
    fun log(message: String) = env.log("[$name] $message")
    fun progress(info: String?) = env.progress(id, info)
    fun sleep(ms: Int) = Thread.sleep(ms.toLong())

    // ---- 文件缓存 ----
    private fun cacheFile(name: String): File =
        File(env.cacheDir(id), name.replace(Regex("[/\\\\]|\\.\\."), "_"))

    /**
     * Returns null when the file does not exist.
     */
    fun readCache(name: String): String? = cacheFile(name).takeIf { it.exists() }?.readText()

    fun writeCache(name: String, text: String) {
        cacheFile(name).writeText(text)
    }

    fun cacheAge(name: String): Double {
        val f = cacheFile(name)
        // Age in milliseconds since last modification, or -1.0 when the file is absent.
        return if (f.exists()) (System.currentTimeMillis() - f.lastModified()).toDouble() else -1.0
    }

    // ---- 编码 / 哈希 ----
    fun base64Decode(value: String): String = value.trim()
        .replace('-', '+').replace('_', '/')
        .let { it + "=".repeat((4 - it.length % 4) % 4) }
        .decodeBase64()?.utf8() ?: ""

    fun base64Encode(value: String): String = value.encodeUtf8().base64()
    /**
     * The hash helpers hash the UTF-8 bytes and return lowercase hex.
     */
    fun md5(value: String): String = value.encodeUtf8().md5().hex()
    fun sha256(value: String): String = value.encodeUtf8().sha256().hex()

    /** AES/ECB/PKCS5Padding 解密；data 为 Base64，keyHex 为 16 进制密钥。失败返空串。 */
    fun aesEcbDecrypt(data: String, keyHex: String): String = runCatching {
        // Two hex characters per byte, so "0a1b" gives 0x0a 0x1b; a key that is not a valid AES
        // length makes init throw, and the result is "".
        val keyBytes = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
        // Invalid Base64 makes decodeBase64 return null, the !! throws, and runCatching turns that
        // into "".
        String(cipher.doFinal(data.trim().decodeBase64()!!.toByteArray()), Charsets.UTF_8)
    }.getOrDefault("")

    fun uuid(): String = UUID.randomUUID().toString()
    /**
     * false decodes entities as in text content, not as in an attribute value.
     */
    fun htmlDecode(value: String): String = Parser.unescapeEntities(value, false)

    companion object {
        /** 默认的"音视频资源 URL"判定（去 query 后缀）。 */
        fun isMediaUrl(url: String): Boolean {
            // Only the query is removed before the suffix check, so "X.MP3?t=1" matches but a URL
            // ending in a #fragment does not.
            val u = url.substringBefore('?').lowercase()
            return MEDIA_EXT.any { u.endsWith(it) }
        }

        private val MEDIA_EXT = listOf(
            ".mp3", ".m4a", ".aac", ".flac", ".ogg", ".opus", ".wav",
            ".wma", ".ape", ".m3u8", ".mp4", ".m4b",
        )
    }
}
