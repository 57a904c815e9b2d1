// 测试源乙（id test-b）：读 HTML 页面（parseHtml）。服务器地址是本源偏好 baseUrl
// （测试写 Settings.sourcePrefs["test-b.baseUrl"]）。页面：
//   列表页 /b/search?q=关键词&page=N、/b/list/new?page=N 等：
//     <div class="book"><a href="/b/book/1">书名</a><span class="author">作者</span><img src="/cover/1.jpg"></div>…
//     <span id="pages">总页数</span>（没有则为 1）
//   书页 bookUrl（第 N 页集目录是 bookUrl?page=N）：
//     <h1>书名</h1><p class="author">作者</p><div class="intro">简介</div>
//     <a class="ep" href="/b/play/1">第1集</a>… <span id="pages">集目录总页数</span>
//   播放页（集的 url）：<audio src="/media/1.mp3"></audio>
// 书的封面走懒加载主机 cover.ssts.invalid，由 coverLink 换回真实地址并带 Referer: baseUrl/b/；
// 音频也带这个 Referer。搜索验证页是 baseUrl/b/verify?q=关键词。播放状态写进本源偏好 "state"。
(function () {
    var host;

    function abs(u) {
        return u.charAt(0) === "/" ? host.getPref("baseUrl").replace(/\/$/, "") + u : u;
    }

    function page(path) {
        var url = abs(path);
        return host.parseHtml(host.request(url), url);
    }

    function pages(doc) {
        return +doc.first("#pages").text() || 1;
    }

    function books(doc) {
        return doc.select(".book").map(function (el) {
            return {
                bookUrl: el.first("a").attr("href"),
                title: el.first("a").text(),
                author: el.first(".author").text(),
                coverUrl: "https://cover.ssts.invalid/?u=" + encodeURIComponent(el.first("img").absUrl("src"))
            };
        });
    }

    function episodes(doc) {
        return doc.select("a.ep").map(function (a) { return { title: a.text(), url: a.attr("href") }; });
    }

    host = registerSource({
        id: "test-b",
        name: "测试乙",
        description: "HTML 页面",
        group: "测试",
        multipleEpisodePages: true,
        config: [{ type: "text", key: "baseUrl", label: "服务器地址", "default": "" }],

        categoryMenus: function () {
            return [
                { title: "分类", tabs: [{ title: "最新", url: "/b/list/new?page=1" }, { title: "热门", url: "/b/list/hot?page=1" }] },
                { title: "排行", tabs: [{ title: "总榜", url: "/b/list/top?page=1" }] }
            ];
        },

        categoryPage: function (url) {
            var doc = page(url), n = +url.match(/page=(\d+)/)[1], total = pages(doc);
            return {
                books: books(doc), currentPage: n, totalPage: total,
                nextUrl: n < total ? url.replace(/page=\d+/, "page=" + (n + 1)) : ""
            };
        },

        search: function (keywords, n) {
            var doc = page("/b/search?q=" + encodeURIComponent(keywords) + "&page=" + n);
            return { books: books(doc), totalPage: pages(doc) };
        },

        // 只要第一页（loadFullPages=false）时不取后面的集目录页。
        bookDetail: function (bookUrl, loadEpisodes, loadFullPages) {
            var doc = page(bookUrl), list = episodes(doc), urls = [];
            for (var i = 2; loadFullPages && i <= pages(doc); i++) urls.push(abs(bookUrl) + "?page=" + i);
            if (urls.length) {
                host.requestAll(urls).forEach(function (html) {
                    list = list.concat(episodes(host.parseHtml(html, abs(bookUrl))));
                });
            }
            return {
                title: doc.first("h1").text(),
                author: doc.first(".author").text(),
                intro: doc.first(".intro").text(),
                episodes: list
            };
        },

        updateEpisodes: function (bookUrl) {
            return this.bookDetail(bookUrl, true, true);
        },

        audio: function (episodeUrl) {
            return { url: page(episodeUrl).first("audio").absUrl("src"), headers: { Referer: abs("/b/") } };
        },

        coverLink: function (coverUrl, attempt) {
            if (attempt > 0) return null;
            return { url: decodeURIComponent(coverUrl.split("?u=")[1]), headers: { Referer: abs("/b/") } };
        },

        searchVerificationUrl: function (keywords) {
            return abs("/b/verify?q=" + encodeURIComponent(keywords));
        },

        onPlaybackState: function (state) {
            host.setPref("state", state);
        }
    });
})();
