/*
 * Loads a plugin directory into its own Rhino scope and lets the host call into it. Construction
 * reads manifest.json, picks the script list, then evaluates the bundled prelude.js and each
 * script in turn in one scope. It then calls the JS global __meta and builds one JsSource per
 * entry of the returned JSON array. Later, invoke calls the JS global __invoke with a source
 * index, a method name and the arguments as a JSON array string. Rhino errors on both paths become
 * a PluginException with a message from describe, and each enterContext is paired with
 * Context.exit in a finally block.
 */
package com.wang.ssts.plugin

import com.wang.ssts.core.str
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.javascript.Context
import org.mozilla.javascript.EcmaError
import org.mozilla.javascript.Function
import org.mozilla.javascript.JavaScriptException
import org.mozilla.javascript.RhinoException
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.WrappedException

/**
 * 一个已启动的插件：独立作用域 + manifest 信息。
 * 实例级——里面的 JsSource 都属于它。
 */
class PluginEngine(val dir: File, internal val env: HostEnv) {

    val name: String
    val version: String
    val author: String
    val description: String
    internal val scope: ScriptableObject
    val sources: List<JsSource>

    init {
        val manifest = File(dir, "manifest.json")
        val m = if (manifest.exists()) JSONObject(manifest.readText()) else JSONObject()
        name = m.str("name").ifEmpty { dir.name }
        version = m.str("version")
        author = m.str("author")
        description = m.str("description")

        // 脚本清单：manifest.scripts > manifest.main > 根目录全部 .js（按文件名排序）
        val scripts: List<String> = m.optJSONArray("scripts")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: m.str("main").ifEmpty { null }?.let { listOf(it) } ?: dir.listFiles { f ->
            f.isFile && f.name.endsWith(".js")
        }?.map { it.name }?.sorted().orEmpty()
        // Reached when no script list is found and the directory has no .js files; an empty
        // manifest scripts array also ends here, because it is not null and so blocks the
        // fallbacks.
        if (scripts.isEmpty()) throw PluginException("插件包里没有找到脚本（需要 manifest.json 或 .js 文件）")

        val cx = JsFactory.enterContext()
        try {
            scope = cx.initSafeStandardObjects()
            // The bridge is installed before any script runs, so prelude.js and the plugin scripts
            // evaluated below can refer to __bridge.
            ScriptableObject.putProperty(scope, "__bridge", Context.javaToJS(Bridge(this), scope))
            val prelude = javaClass.classLoader!!.getResourceAsStream("prelude.js")!!
                .use { it.readBytes().toString(Charsets.UTF_8) }
            // Evaluated first, in the same scope as the plugin scripts that follow.
            cx.evaluateString(scope, prelude, "prelude.js", 1, null)
            for (s in scripts) {
                val sf = File(dir, s)
                // Rejects names whose canonical path does not start with the plugin directory's
                // canonical path, and files that do not exist, with the same message.
                if (!sf.canonicalPath.startsWith(dir.canonicalPath) || !sf.exists()) {
                    throw PluginException("找不到脚本 $s")
                }
                cx.evaluateString(scope, sf.readText(), s, 1, null)
            }
            // __meta's result is parsed as a JSON array, and each element's position becomes the
            // index that invoke later passes back to __invoke.
            val meta = JSONArray(
                Context.toString(call(cx, "__meta"))
            )
            sources = (0 until meta.length()).map {
                JsSource(this, it, meta.getJSONObject(it))
            }
        } catch (e: RhinoException) {
            throw PluginException(describe(e), e)
        } finally {
            Context.exit()
        }
        // Checked after Context.exit, so an empty __meta array still fails the load.
        if (sources.isEmpty()) throw PluginException("插件没有注册任何源（registerSource）")
    }

    /** 调用 JS 全局函数（已 enter 的 ctx 内）。 */
    private fun call(cx: Context, fn: String, vararg args: Any?): Any? {
        // fn must name a function in scope; otherwise the cast throws ClassCastException.
        val f = ScriptableObject.getProperty(scope, fn) as Function
        return f.call(cx, scope, scope, args)
    }

    /** 宿主调用 JS 的 __invoke，参数以 JSON 数组字符串传入，结果转成字符串（null/undefined 返回 null）。 */
    internal fun invoke(index: Int, method: String, vararg args: Any?): String? {
        val cx = JsFactory.enterContext()
        return try {
            // For invoke(0, "search", "abc", 2), the script receives 0, "search" and the string
            // ["abc",2].
            val res = call(cx, "__invoke", index, method, JSONArray(args.toList()).toString())
            if (res == null || res == Undefined.instance) null else Context.toString(res)
        } catch (e: RhinoException) {
            // A Rhino error on an interrupted thread is reported as an InterruptedException, not
            // as a plugin error.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            throw PluginException(describe(e), e)
        } catch (e: StackOverflowError) {
            throw PluginException("脚本递归过深")
        } finally {
            Context.exit()
        }
    }

    private fun describe(e: RhinoException): String = when (e) {
        is JavaScriptException -> {
            val v = e.value
            // A thrown object's message property is preferred, so both throw new Error("x") and
            // throw "x" give "x".
            val msg = if (v is Scriptable) ScriptableObject.getProperty(v, "message")
                ?.takeIf { it != Scriptable.NOT_FOUND } else null
            msg?.let { Context.toString(it) } ?: Context.toString(v)
        }
        is WrappedException -> e.wrappedException.message ?: e.wrappedException.javaClass.simpleName
        is EcmaError -> "${e.errorMessage ?: e.name}（${e.sourceName()}:${e.lineNumber()}）"
        else -> "${e.details()}（${e.sourceName()}:${e.lineNumber()}）"
    }
}
