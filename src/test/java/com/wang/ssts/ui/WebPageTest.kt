/*
 * Opens the web page screen twice: from the 插件 tab for 测试甲's login, and from a search result line
 * for 测试乙's verification. Robolectric's WebView loads nothing, so the test reads the shadow's last
 * URL, user agent and evaluated script. It also calls the client's onPageFinished itself to act as
 * a page finishing. The cookie step checks that a cookie set for the server's address is sent with
 * a later search request.
 */
package com.wang.ssts.ui

import android.webkit.CookieManager
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.wang.ssts.HostRule
import com.wang.ssts.MainActivity
import com.wang.ssts.TestPlugin
import com.wang.ssts.core.Settings
import com.wang.ssts.routes
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The web page screen, for a source's login and for a search's verification. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class WebPageTest {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostRule()).around(rule)
    val server = MockWebServer()
    /**
     * Starts empty; each step puts in the answers it needs.
     */
    val routes = mutableMapOf<String, () -> MockResponse>()

    @Test
    fun loginAndVerificationPages() {
        server.routes(routes)
        TestPlugin.install(server)
        // the source's login page: mobile UA, its script after each load, its other address
        rule.tab("插件")
        rule.click("登录")
        rule.waitText("测试甲 · 登录")
        val web = rule.webView()!!
        val page = shadowOf(web)
        assertEquals("http://127.0.0.1/login", page.lastLoadedUrl)
        assertEquals(Settings.mobileUA, web.settings.userAgentString)
        // Finishing the login page makes the screen run the source's script on it.
        page.webViewClient.onPageFinished(web, "http://127.0.0.1/login")
        assertEquals("window.loggedIn = 1", page.lastEvaluatedJavascript)
        rule.click("换一种方式")
        assertEquals("http://127.0.0.1/login2", page.lastLoadedUrl)
        rule.click("换回原方式")
        assertEquals("http://127.0.0.1/login", page.lastLoadedUrl)

        // what the page logged in with is sent by the sources' requests
        CookieManager.getInstance().setCookie(server.url("/").toString(), "sid=42")
        rule.onNode(hasContentDescription("返回")).performClick()
        rule.waitForIdle()
        // Leaving the screen destroys its WebView.
        assertTrue(page.wasDestroyCalled())
        routes["/a/search"] = json("""{"books":[{"bookUrl":"/a/1","title":"甲一"}]}""")
        // 乙 gets an empty page, and the test then expects a 测试乙 · 验证 line among the results.
        routes["/b/search"] = html("")
        rule.tab("搜索")
        rule.onNode(hasSetTextAction()).performTextInput("三体")
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitText("甲一")
        // takeRequest returns the earliest request the server has recorded.
        assertEquals("sid=42", server.takeRequest().getHeader("Cookie"))

        // a search's verification page (desktop UA) closes itself once the site moves on from it,
        // and the source is searched again
        rule.waitText("测试乙 · 验证")
        rule.click("测试乙 · 验证")
        rule.waitText("测试乙 · 搜索验证")
        val check = rule.webView()!!
        assertEquals(Settings.desktopUA, check.settings.userAgentString)
        val verify = shadowOf(check).lastLoadedUrl
        // Changed before the page moves on, so the search run again gets 乙三.
        routes["/b/search"] = html("""<div class="book"><a href="/b/book/3">乙三</a><img src="/c/3.jpg"></div>""")
        // Finishing on the same URL keeps the screen open.
        shadowOf(check).webViewClient.onPageFinished(check, verify)
        rule.waitForIdle()
        rule.onNode(hasText("测试乙 · 搜索验证")).assertExists()
        // A different URL closes the screen and searches 乙 again.
        shadowOf(check).webViewClient.onPageFinished(check, server.url("/b/passed").toString())
        rule.waitText("乙三")
        rule.onNode(hasText("测试乙 · 搜索验证")).assertDoesNotExist()
    }
}
