package com.wang.ssts.core

import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.wang.ssts.plugin.HostApi
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONTokener

/**
 * Shared off-screen WebView for sources that need a real browser: [render] loads a page and
 * evaluates a script on it, [sniff] loads a page and captures a media URL.
 * Only one page is handled at a time.
 */
object WebViewService {

    /**
     * init must run before any render, sniff or nativeUserAgent read.
     */
    private lateinit var app: Context

    /** The device's default WebView User-Agent, or empty if it can't be read. */
    val nativeUserAgent: String by lazy {
        // Read once; a failure leaves it empty for the life of the process.
        runCatching { WebSettings.getDefaultUserAgent(app) }.getOrDefault("")
    }


    /** Fallback when no script is given: the page's HTML. */
    private const val DEFAULT_SCRIPT =
        "(function(){return '<html>'+document.documentElement.innerHTML+'</html>';})();"

    /** Forces every media element on the page to stay muted. */
    private const val MUTE_SCRIPT =
        "(function(){if(window.__tsMute)return;window.__tsMute=1;" +
        "try{var P=HTMLMediaElement.prototype,p=P.play;" +
        "P.play=function(){try{this.muted=true;}catch(e){}return p.apply(this,arguments);};" +
        "var d=Object.getOwnPropertyDescriptor(P,'muted');" +
        "if(d&&d.set){Object.defineProperty(P,'muted',{get:d.get,set:function(){d.set.call(this,true);},configurable:true});}" +
        "document.addEventListener('play',function(e){try{e.target.muted=true;}catch(x){}},true);" +
        "}catch(e){}})();"

    /**
     * Clicks a likely play button once, then starts the first audio/video element muted and
     * returns its `currentSrc`/`src` (empty if there is none).
     */
    private const val PLAY_SCRIPT =
        "(function(){" +
        "if(!window.__tsClicked){window.__tsClicked=1;" +
        "var b=document.querySelector('.jp-play,.aplayer-play,.aplayer-button,.vjs-play-control,#play,.play-btn,.btn-play,.playbtn');" +
        "if(b){try{b.click();}catch(e){}}" +
        "}" +
        "var m=document.querySelector('audio,video');if(!m)return '';" +
        "try{m.muted=true;m.play();}catch(e){}" +
        "return m.currentSrc||m.src||'';})();"

    // Only proceed as "ready" once the page is past about:blank and not still parsing.
    private const val READY_CHECK =
        "(location.href.indexOf('about:')===0||document.readyState==='loading')?0:1"

    @Volatile private var busy = false
    @Volatile private var lastBusy = 0L

    /** True while a page is being handled and for 3 s afterwards. */
    fun recentlyBusy(): Boolean = busy || System.currentTimeMillis() - lastBusy < 3000L
    private fun begin() {
        busy = true
        lastBusy = System.currentTimeMillis()
    }

    private fun end() {
        busy = false
        lastBusy = System.currentTimeMillis()
    }

    private val gate = Semaphore(1)
    private var webView: WebView? = null

    /** Stores the application context used to create the WebView. */
    fun init(context: Context) { app = context.applicationContext }

    private fun obtain(desktop: Boolean, nativeUA: Boolean = false): WebView {
        var wv = webView
        if (wv == null) {
            wv = WebView(app)
            // The view is never attached, so give it a desktop-sized layout by hand.
            wv.layout(0, 0, 1280, 800)
            wv.settings.blockNetworkImage = true
            wv.webChromeClient = object : WebChromeClient() {
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    // Returning true after cancel means no dialog is shown, and a confirm resolves
                    // as false.
                    result?.cancel()
                    return true
                }

                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    result?.cancel()
                    return true
                }
            }
            // Mute every media element from document start where supported.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                runCatching {
                    // When this is unsupported or fails, the onPageStarted hook still injects the
                    // script. The __tsMute guard makes a second run do nothing.
                    WebViewCompat.addDocumentStartJavaScript(wv, MUTE_SCRIPT, setOf("*"))
                }
            }
            wv.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    view?.evaluateJavascript(MUTE_SCRIPT, null)
                }

                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    // The renderer is gone: drop and destroy this instance so the next call
                    // recreates one; returning true keeps the app itself alive.
                    AppLog.i("后台网页进程异常退出")
                    // Cleared only if it is still the current instance, so a newer view is never
                    // dropped.
                    if (webView === view) webView = null
                    runCatching { view?.destroy() }
                    return true
                }
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
                    // Requests that onRequest asks to abort get an empty response instead.
                    val abort = runCatching { onRequest?.invoke(request.url.toString()) }.getOrNull() == true
                    // A null response lets the WebView fetch normally. An exception from onRequest
                    // counts as "don't abort".
                    return if (abort) WebResourceResponse("audio/mpeg", null, ByteArrayInputStream(ByteArray(0))) else null
                }
            }
            webView = wv
        }
        // Settings are reapplied on every call because the one instance is reused with different
        // desktop and UA choices.
        configure(wv, desktop, nativeUA)
        return wv
    }

    fun configure(view: WebView, desktop: Boolean, nativeUA: Boolean = false) {
        val s = view.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Optionally use the device's real WebView UA instead of the desktop/mobile one.
        s.userAgentString = if (nativeUA && nativeUserAgent.isNotEmpty()) nativeUserAgent else Http.userAgent(desktop)
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
    }

    /**
     * Decodes the JSON-encoded result of evaluateJavascript back into the real string.
     * A missing, empty or `null` result becomes an empty string; anything that isn't a
     * JSON string is returned unchanged.
     */
    internal fun decode(raw: String?): String =
        if (raw.isNullOrEmpty() || raw == "null") ""
        else runCatching { JSONTokener(raw).nextValue() as? String ?: raw }.getOrDefault(raw)

    /**
     * Load [url] in the shared WebView, wait until it is ready, then evaluate [script] (or
     * [DEFAULT_SCRIPT]) repeatedly and hand each decoded result to [accept] until it yields a
     * non-blank value or [timeoutMs] runs out.
     */
    fun render(
        url: String,
        desktop: Boolean,
        script: String?,
        timeoutMs: Long,
        nativeUA: Boolean = false,
        accept: (String) -> String?,
    ): String {
        // Blocks until no other render or sniff holds the view. The caller then waits on work
        // posted to mainHandler, so calling this on that handler's thread would stall until the
        // timeout.
        gate.acquire()
        begin()
        val result = LinkedBlockingQueue<String>()
        // Cleared in finally. Script callbacks that arrive later add nothing, and the poll loop
        // stops rescheduling itself.
        val active = AtomicBoolean(true)
        val poll = object : Runnable {
            override fun run() {
                // If the renderer died and the view was dropped, polling stops for good and the
                // call ends in a timeout.
                val wv = webView ?: return
                if (!active.get()) return
                wv.evaluateJavascript(READY_CHECK) { ready ->
                    if (!active.get() || ready != "1") return@evaluateJavascript
                    wv.evaluateJavascript(script ?: DEFAULT_SCRIPT) { raw ->
                        if (active.get()) result.offer(decode(raw))
                    }
                }
                // Re-evaluates every 500 ms whether or not the page was ready, until active is
                // cleared.
                mainHandler.postDelayed(this, 500)
            }
        }
        try {
            mainHandler.post {
                obtain(desktop, nativeUA).loadUrl(url)
                mainHandler.postDelayed(poll, 300)
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                val left = deadline - System.currentTimeMillis()
                // At least 1 ms, so one last wait still happens once the deadline has passed; a
                // null then means timeout.
                val html = result.poll(maxOf(1L, left), TimeUnit.MILLISECONDS)
                    ?: throw TimeoutException("WebView 加载超时：$url")
                // An exception from accept counts as a rejected result.
                val v = runCatching { accept(html) }.getOrNull()
                if (!v.isNullOrBlank()) return v
                if (System.currentTimeMillis() > deadline) throw TimeoutException("WebView 加载超时：$url")
            }
        } finally {
            active.set(false)
            // about:blank counts as not ready in READY_CHECK, so the next load's first polls skip
            // it instead of reading this page.
            mainHandler.post { webView?.loadUrl("about:blank") }
            end()
            gate.release()
        }
    }

    /**
     * Load [url] and capture a media URL. Candidates are the page's requests (every request
     * when [custom] is set, otherwise only media URLs) and the source of the page's media
     * element once [PLAY_SCRIPT] has run. The first candidate [accept] takes is returned;
     * without [custom], a media element's source is returned as is.
     */
    fun sniff(
        url: String,
        desktop: Boolean,
        script: String?,
        timeoutMs: Long,
        custom: Boolean,
        accept: (String) -> Boolean,
    ): String {
        gate.acquire()
        begin()
        val result = LinkedBlockingQueue<Pair<String, Boolean>>() // url to whether it came from the media element
        val active = AtomicBoolean(true)
        val poll = object : Runnable {
            override fun run() {
                val wv = webView ?: return
                if (!active.get()) return
                wv.evaluateJavascript(READY_CHECK) { ready ->
                    if (!active.get() || ready != "1") return@evaluateJavascript
                    // Mute, run the source's own script if any, then try to start playback.
                    wv.evaluateJavascript(MUTE_SCRIPT, null)
                    if (!script.isNullOrEmpty()) wv.evaluateJavascript(script, null)
                    wv.evaluateJavascript(PLAY_SCRIPT) { raw ->
                        val u = decode(raw)
                        if (active.get() && u.startsWith("http")) result.offer(u to true)
                    }
                }
                mainHandler.postDelayed(this, 800)
            }
        }
        try {
            // Set before the page loads so its first requests are seen. Cleared in finally, so
            // render never records or aborts requests.
            onRequest = { u ->
                if (u.startsWith("blob:") || u.startsWith("data:")) false
                else {
                    val m = HostApi.isMediaUrl(u)
                    if (custom || m) result.offer(u to false)
                    // Abort media requests so nothing plays, except m3u8 playlists.
                    m && !u.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
                }
            }
            mainHandler.post {
                obtain(desktop).loadUrl(url)
                mainHandler.postDelayed(poll, 800)
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                val left = deadline - System.currentTimeMillis()
                // Unlike render, there is no final wait once the deadline has passed.
                val item = if (left > 0) result.poll(left, TimeUnit.MILLISECONDS) else null
                val (u, fromElement) = item ?: throw TimeoutException("没有嗅探到音频地址（可能需要登录或网站已失效）")
                // An exception from accept is not caught here and ends the sniff.
                if (accept(u)) return u
                // Without a custom matcher, the media element's own source is taken as is.
                if (!custom && fromElement) return u
            }
        } finally {
            active.set(false)
            onRequest = null
            mainHandler.post { webView?.loadUrl("about:blank") }
            end()
            gate.release()
        }
    }

    @Volatile internal var onRequest: ((String) -> Boolean)? = null
}
