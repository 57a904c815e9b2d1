/*
 * Configures each Rhino Context this factory makes. Contexts run in interpreted mode with ES6, and
 * Java primitives are returned unwrapped. A class shutter limits scripts to classes in this
 * package. Thread-safe objects are always reported enabled.
 */
package com.wang.ssts.plugin

import org.mozilla.javascript.ClassShutter
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.WrapFactory

/**
 * 脚本上下文工厂:
 * 1. 解释模式(optimization level -1)。
 * 2. JavaScript 版本 200(ES6)。
 * 3. 类访问白名单:只允许本包的类。
 */
object JsFactory : ContextFactory() {

    override fun makeContext(): Context {
        val cx = super.makeContext()
        cx.optimizationLevel = -1
        cx.languageVersion = Context.VERSION_ES6
        val wrap = WrapFactory()
        // With this off, Java strings returned to scripts, such as text(), arrive as JS
        // primitives.
        wrap.isJavaPrimitiveWrap = false
        cx.wrapFactory = wrap
        cx.setClassShutter(ClassShutter { it.startsWith("com.wang.ssts.plugin.") })
        return cx
    }

    override fun hasFeature(cx: Context, featureIndex: Int): Boolean {
        // FEATURE_THREAD_SAFE_OBJECTS 始终开启,其余按默认
        if (featureIndex == Context.FEATURE_THREAD_SAFE_OBJECTS) return true
        return super.hasFeature(cx, featureIndex)
    }
}
