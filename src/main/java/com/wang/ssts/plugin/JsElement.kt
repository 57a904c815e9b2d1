/*
 * Wraps a possibly null jsoup Element for Rhino scripts, so a failed query never gives null.
 * Readers return an empty string or false. Navigation returns a new JsElement or a script array,
 * which is empty when nothing matched. Each child wrapper gets the same scope, so arrays are built
 * there.
 */
package com.wang.ssts.plugin

import org.jsoup.nodes.Element
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

/**
 * 脚本侧的 DOM 元素视图:基于 jsoup,读取结果只有字符串、布尔值、元素或元素数组。
 */
class JsElement(private val el: Element?, private val scope: Scriptable) {

    fun exists(): Boolean = el != null
    /**
     * U+00A0 is replaced everywhere, not only at the edges, so scripts compare ordinary spaces.
     */
    fun text(): String = el?.text()?.replace('\u00A0', ' ')?.trim() ?: ""
    fun ownText(): String = el?.ownText()?.replace('\u00A0', ' ')?.trim() ?: ""

    /** 属性值(去首尾空白);补绝对地址见 [absUrl]。 */
    fun attr(name: String): String = el?.attr(name)?.trim() ?: ""

    /** 属性补绝对地址:`//` 协议相对补成 https,补不出时返回原值。 */
    fun absUrl(name: String): String {
        val v = attr(name)
        if (v.isEmpty() || el == null) return ""
        if (v.startsWith("//")) return "https:$v"
        return el.absUrl(name).ifEmpty { v }
    }

    fun html(): String = el?.html() ?: ""
    fun outerHtml(): String = el?.outerHtml() ?: ""
    fun tag(): String = el?.tagName() ?: ""
    fun hasClass(name: String): Boolean = el?.hasClass(name) == true

    fun first(selector: String): JsElement = JsElement(el?.selectFirst(selector), scope)
    fun select(selector: String): Any = array(el?.select(selector))
    fun children(): Any = array(el?.children())
    fun parent(): JsElement = JsElement(el?.parent(), scope)

    /** 在元素所属文档中按 id 查找。 */
    fun byId(id: String): JsElement = JsElement(el?.ownerDocument()?.getElementById(id), scope)

    private fun array(list: List<Element>?): Scriptable {
        // getCurrentContext needs a Context entered on this thread, so this works only during
        // script execution. A null list yields an empty array.
        val cx = Context.getCurrentContext()
        val wrapped = (list ?: emptyList()).map { Context.javaToJS(JsElement(it, scope), scope) }
        return cx.newArray(scope, wrapped.toTypedArray())
    }
}
