/*
 * Hosts a full-screen WebView below a title bar. WebPageScreen keeps one PageClient per
 * composition and gives it the WebView once the factory builds it. The bar's optional button then
 * swaps between page.url and page.altUrl through that client. After every load, PageClient runs
 * page.script, and with autoClose it pops the page once the site moves away from the first address
 * that finished loading. clearSiteCookies can expire the site's cookies before the first load, and
 * on release the cookies are flushed and the WebView destroyed.
 */
package com.wang.ssts.ui

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.wang.ssts.core.WebViewService

/** 覆盖页的标题栏：返回（走 Nav.back）、标题和右侧按钮。 */
@Composable
internal fun PageBar(title: String, actions: @Composable RowScope.() -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton({ Nav.back() }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") }
        Text(
            title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}

/**
 * 登录、验证用的网页页面。cookie 留在 WebView 的 CookieManager 里，Http 通过
 * WebViewCookieStore 读到同一份。
 */
@Composable
fun WebPageScreen(page: WebScreen) {
    // 是否正在用备用地址
    var alt by remember { mutableStateOf(false) }
    // Remembered so that recompositions keep the same client, along with its opened and closed
    // state.
    val client = remember { PageClient(page) }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        PageBar(page.title) {
            if (page.altUrl.isNotEmpty()) {
                TextButton({
                    alt = !alt
                    // client.load resets opened, so with autoClose the newly loaded address
                    // becomes the new starting page and does not count as leaving it.
                    client.load(if (alt) page.altUrl else page.url)
                }) { Text(if (alt) "换回原方式" else "换一种方式") }
            }
        }
        AndroidView(
            factory = { context ->
                WebView(context).also { web ->
                    WebViewService.configure(web, page.desktop)
                    web.webViewClient = client
                    // load needs the WebView, and it is set only here in the factory.
                    client.view = web
                    if (page.clearCookies) clearSiteCookies(page.url)
                    web.loadUrl(page.url)
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
            onRelease = { web ->
                CookieManager.getInstance().flush()
                web.destroy()
            },
        )
    }
}

/**
 * 每页加载完都注入 [WebScreen.script]；[WebScreen.autoClose] 时，第一次加载完的地址记为打开的页面，
 * 之后站点换到别的地址（比如验证通过后跳走）就关掉本页。
 */
private class PageClient(private val page: WebScreen) : WebViewClient() {
    var view: WebView? = null
    private var opened: String? = null
    private var closed = false

    fun load(url: String) {
        opened = null
        view?.loadUrl(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (page.script.isNotBlank()) view?.evaluateJavascript(page.script, null)
        if (!page.autoClose || closed || url == null) return
        val first = opened
        // Example: the page first finishes at A, so opened becomes A, and reloading A changes
        // nothing. Once the site redirects to B, B differs from A and the page closes. closed then
        // stops any later load from calling Nav.back again.
        if (first == null) opened = url
        // 只在本页还在最上面时关，免得关掉别的页面
        else if (url != first && Nav.stack.lastOrNull() === page) {
            closed = true
            Nav.back()
        }
    }
}

private const val EXPIRED = "Expires=Thu, 01 Jan 1970 00:00:00 GMT"

/** 让 [url] 所在站点的 cookie 过期；cookie 的 Domain 可能是主机本身或它的上级域名。 */
private fun clearSiteCookies(url: String) {
    val manager = CookieManager.getInstance()
    // Nothing is cleared when the URL has no host or no cookies.
    val host = Uri.parse(url).host ?: return
    val names = manager.getCookie(url)?.split(';')
        ?.map { it.substringBefore('=').trim() }?.filter { it.isNotEmpty() } ?: return
    val parts = host.split('.')
    // Example: host x.y.z gives parts x, y, z and the domains x.y.z and y.z. The range stops
    // before the last part, so the bare top-level label is left out.
    val domains = (0 until parts.size - 1).map { parts.drop(it).joinToString(".") }
    for (name in names) {
        // An expiring cookie replaces a stored one only when its Domain and Path match, so each
        // name is expired once as a host-only cookie and once for each parent domain.
        manager.setCookie(url, "$name=; Path=/; $EXPIRED")
        for (domain in domains) manager.setCookie(url, "$name=; Path=/; Domain=$domain; $EXPIRED")
    }
}
