package com.wang.ssts

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.wang.ssts.core.Downloads
import com.wang.ssts.core.Http
import com.wang.ssts.core.Library
import com.wang.ssts.core.ListenStats
import com.wang.ssts.core.Settings
import com.wang.ssts.core.Updater
import com.wang.ssts.core.WebViewCookieStore
import com.wang.ssts.core.WebViewService
import com.wang.ssts.player.Player
import com.wang.ssts.plugin.Plugins
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

class SstsApp : Application(), ImageLoaderFactory {
    companion object {
        /** Carries the plugin source id on image requests. Requests to [LAZY_COVER_HOST] get their
         *  real URL from the plugin's coverLink at request time; other requests only get the
         *  plugin's cover headers. */
        const val COVER_SOURCE_HEADER = "X-Source"
        /**
         * .invalid is a reserved top-level domain that never resolves, so these URLs only load
         * through the interceptor's coverLink rewrite.
         */
        const val LAZY_COVER_HOST = "cover.ssts.invalid"
        private const val UMENG_CHANNEL = "official"
        private const val UMENG_KEY = "YOUR_UMENG_APP_KEY"
    }

    override fun onCreate() {
        super.onCreate()
        // Settings is initialised first; the userAgent lambda below reads it on every call.
        Settings.init(this)
        ListenStats.init(this)
        Library.init(this)
        Downloads.init(this)
        WebViewService.init(this)
        Plugins.init(this)              // installed plugins + which one is active
        Http.cookies = WebViewCookieStore()   // cookies shared with the WebView
        Http.userAgent = { desktop -> if (desktop) Settings.desktopUA else Settings.mobileUA }
        Player.init(this)
        Updater.check(this) // 自检更新

        // 友盟统计：自动页面采集
        UMConfigure.preInit(this, UMENG_KEY, UMENG_CHANNEL)
        UMConfigure.init(this, UMENG_KEY, UMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, "")
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

        // load plugins, resume pending downloads and pre-load the last book
        MainScope().launch {
            // Plugins reload before the preload. MainActivity's auto-play waits on Plugins.loaded
            // and on Player.book being set here.
            Plugins.reload()
            Downloads.resumePending()
            Library.lastPlaying?.let { Player.prepare(it) }   // pre-load last so play() can resume it
        }
    }

    // App-wide image loader: the shared HTTP client plus the cover interceptor.
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .okHttpClient {
            // Http.client is shared; newBuilder() reuses its pools and just layers on the cover
            // interceptor.
            Http.client.newBuilder().addInterceptor { chain ->
                val req = chain.request()
                // Requests without the source header pass through untouched.
                val src = req.header(COVER_SOURCE_HEADER) ?: return@addInterceptor chain.proceed(req)
                // An unknown source id leaves plugin null; such requests only get the header
                // stripped and the mobile User-Agent.
                val plugin = Plugins.find(src)?.source
                // anything but the reserved host (or without a plugin) just gets the plugin's
                // cover headers
                if (req.url.host != LAZY_COVER_HOST || plugin == null) {
                    // The internal header is removed so it never reaches the image server.
                    val proxied = req.newBuilder().removeHeader(COVER_SOURCE_HEADER)
                        .header("User-Agent", Http.userAgent(false))
                    plugin?.coverHeaders(req.url.toString())?.forEach { (k, v) -> proxied.header(k, v) }
                    return@addInterceptor chain.proceed(proxied.build())
                }
                var idx = 0
                while (idx < 3) {
                    // coverLink returning null or throwing ends the attempts early; at most
                    // indexes 0, 1 and 2 are tried.
                    val (url, headers) = runCatching { plugin.coverLink(req.url.toString(), idx) }.getOrNull() ?: break
                    val r = req.newBuilder().url(url).removeHeader(COVER_SOURCE_HEADER)
                    // A plugin-supplied User-Agent, matched case-insensitively, replaces the
                    // mobile default.
                    if (headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) r.header("User-Agent", Http.userAgent(false))
                    headers.forEach { (k, v) -> r.header(k, v) }
                    val resp = runCatching { chain.proceed(r.build()) }.getOrNull()   // failed attempt -> try next
                    if (resp != null) {
                        // A 200 carrying an HTML/JSON error page (e.g. a hotlink block) is not a
                        // cover; close it and try the next attempt.
                        val mediaType = resp.header("Content-Type") ?: ""
                        if (resp.isSuccessful && !mediaType.startsWith("text/") && !mediaType.contains("json")) return@addInterceptor resp
                        // Rejected responses are closed so their connection and body are released
                        // before the next try.
                        resp.close()
                    }
                    idx++
                }
                // Exhausted: return a plain 404 so Coil paints the error placeholder.
                Response.Builder().request(req).protocol(Protocol.HTTP_1_1).code(404).message("no cover")
                    .body(ResponseBody.create(null, ByteArray(0))).build()
            }.build()
        }
        .respectCacheHeaders(false)
        .crossfade(true)
        .build()
}
