// 宿主接口测试源（id test-host，没有 manifest）：bookDetail(名字) 运行 checks 里同名的一组宿主调用，
// 把结果的 JSON 放进详情的 intro。服务器地址是本源偏好 baseUrl（不带结尾的 /）。
(function () {
    var host;

    function u(path) {
        return host.getPref("baseUrl") + path;
    }

    var checks = {
        http: function () {
            host.request(u("/h/login"));
            return {
                echo: JSON.parse(host.request(u("/h/echo"), { headers: { "X-Test": "1", Cookie: "a=2" } })),
                post: JSON.parse(host.request(u("/h/echo"), { desktop: true, method: "POST", body: "k=值" })),
                cookies: host.cookies(u("/")),
                all: host.requestAll([u("/h/text?n=1"), u("/h/missing"), u("/h/text?n=2")], null, 2),
                fetch: host.fetch(u("/h/missing")),
                status: host.status(u("/h/missing")),
                finalUrl: host.finalUrl(u("/h/redirect"))
            };
        },
        html: function () {
            var doc = host.parseHtml('<ul><li class="x"><a href="p/1"> 一 </a></li><li><a href="//cdn.test/2">二</a></li></ul>' +
                '<p id="i">&nbsp;三<b>四</b></p>', u("/dir/page"));
            var links = doc.select("li a");
            return {
                texts: links.map(function (a) { return a.text(); }),
                hrefs: links.map(function (a) { return a.attr("href"); }),
                abs: links.map(function (a) { return a.absUrl("href"); }),
                parent: links[0].parent().hasClass("x"),
                own: doc.byId("i").ownText(),
                missing: [doc.first(".none").exists(), doc.first(".none").text()]
            };
        },
        store: function () {
            host.setPref("k", "v1");
            var set = host.getPref("k");
            host.setPref("k", null);
            host.writeCache("../x/1", "缓存");
            return {
                set: set, removed: host.getPref("k"),
                cache: host.readCache("../x/1"), age: host.cacheAge("../x/1"),
                none: [host.readCache("none"), host.cacheAge("none")]
            };
        },
        codec: function () {
            return {
                md5: host.md5("abc"), b64: host.base64Encode("中文"), unb64: host.base64Decode("5Lit5paH"),
                urlsafe: host.base64Decode("Pz8_YQ"), html: host.htmlDecode("&lt;a&gt; &amp;"), uuid: host.uuid()
            };
        },
        report: function () {
            host.progress("进行中");
            host.log("记一笔");
            host.toast("你好");
            return {};
        },
        thrown: function () { throw new Error("站点改版了"); },
        failed: function () { return host.request(u("/h/missing")); },
        typo: function () { return host.nothing(); }
    };

    host = registerSource({
        id: "test-host",
        name: "宿主接口",
        bookDetail: function (name) {
            return { title: name, intro: JSON.stringify(checks[name]()) };
        }
    });
})();
