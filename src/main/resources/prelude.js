// 插件运行时：PluginEngine 在插件脚本之前、同一作用域里执行本文件。
// 插件脚本用 registerSource 注册源；宿主通过 __meta / __invoke 调用它们（见 plugin/PluginEngine.kt）。

var __sources = [];

// HostApi 的受保护调用返回 {"v": 结果} 或 {"e": 信息, "c": 是否中断}：取出结果，出错时抛出 Error。
function __unwrap(text) {
    var r = JSON.parse(text);
    if (r.e !== undefined) throw new Error(r.e);
    return r.v;
}

// Java 的 String 参数收到 undefined 会变成 "undefined"，所以可空参数一律传 null。
function __json(o) { return o == null ? null : JSON.stringify(o); }
function __str(s) { return s == null ? null : String(s); }

// 把一个源的 HostApi 包成脚本用的 host 对象：参数和返回值都是普通 JS 值。
function __host(api) {
    return {
        sourceId: String(api.sourceId),
        userAgent: function (desktop) { return api.userAgent(!!desktop); },
        webViewUA: function () { return api.webViewUA(); },
        request: function (url, opts) { return __unwrap(api.request(url, __json(opts))); },
        requestAll: function (urls, opts, concurrency) {
            return __unwrap(api.requestAll(JSON.stringify(urls), __json(opts), concurrency || 4));
        },
        fetch: function (url, opts) { return __unwrap(api.fetch(url, __json(opts))); },
        finalUrl: function (url, opts) { return __unwrap(api.finalUrl(url, __json(opts))); },
        status: function (url, opts) { return __unwrap(api.status(url, __json(opts))); },
        // 返回 Java 的 JsElement，脚本直接调用它的方法。
        parseHtml: function (html, baseUrl) { return api.parseHtml(String(html), __str(baseUrl)); },
        render: function (url, opts, parse) { return __unwrap(api.render(url, __json(opts), parse || null)); },
        sniff: function (url, opts, validate) { return __unwrap(api.sniff(url, __json(opts), validate || null)); },
        localList: function (dirId) { return __unwrap(api.localList(dirId || "")); },
        localUri: function (id) { return api.localUri(id); },
        cookies: function (url) { return api.cookies(url); },
        getPref: function (key) { return api.getPref(key); },
        setPref: function (key, value) { api.setPref(key, __str(value)); },
        toast: function (message) { api.toast(String(message)); },
        log: function (message) { api.log(String(message)); },
        progress: function (info) { api.progress(__str(info)); },
        sleep: function (ms) { api.sleep(ms); },
        readCache: function (name) { return api.readCache(name); },
        writeCache: function (name, text) { api.writeCache(name, String(text)); },
        cacheAge: function (name) { return api.cacheAge(name); },
        base64Decode: function (s) { return api.base64Decode(s); },
        base64Encode: function (s) { return api.base64Encode(s); },
        md5: function (s) { return api.md5(s); },
        sha256: function (s) { return api.sha256(s); },
        aesEcbDecrypt: function (data, keyHex) { return api.aesEcbDecrypt(data, keyHex); },
        uuid: function () { return api.uuid(); },
        htmlDecode: function (s) { return api.htmlDecode(s); }
    };
}

// 注册一个源：source 的非函数字段是源信息，函数是源的方法。
// 方法以 source 为 this 调用，this.host 是本源的 host 对象，也作为返回值。
function registerSource(source) {
    var host = __host(__bridge.host(String(source.id || ""), String(source.name || "")));
    source.host = host;
    __sources.push(source);
    return host;
}

// 所有源的信息（JSON 数组文本）：源的非函数字段，加 methods = 它定义的函数名。
function __meta() {
    return JSON.stringify(__sources.map(function (s) {
        var meta = {}, methods = [];
        for (var k in s) {
            if (typeof s[k] === "function") methods.push(k);
            else if (k !== "host") meta[k] = s[k];
        }
        meta.methods = methods;
        return meta;
    }));
}

// 调用第 index 个源的方法，参数是 JSON 数组文本；结果以 JSON 文本返回（undefined/null 返回 null）。
function __invoke(index, method, argsJson) {
    var s = __sources[index];
    if (typeof s[method] !== "function") throw new Error("源“" + s.name + "”没有 " + method + " 方法");
    var r = s[method].apply(s, JSON.parse(argsJson));
    return r == null ? null : JSON.stringify(r);
}
