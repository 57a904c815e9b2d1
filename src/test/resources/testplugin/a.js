// 测试源甲（id test-a）：读 JSON 接口。服务器地址是本源偏好 baseUrl
// （测试写 Settings.sourcePrefs["test-a.baseUrl"] = "http://127.0.0.1:端口"）。
// 接口都是 GET，返回的 JSON 就是方法的返回值；以 / 开头的地址相对 baseUrl：
//   /a/menus                       categoryMenus  [{title, tabs: [{title, url}]}]
//   tab 的 url、nextUrl             categoryPage   {books, currentPage, totalPage, nextUrl}
//   /a/search?q=关键词&page=页码    search         {books, totalPage}
//   bookUrl                        bookDetail     {title, author, intro, coverUrl, episodes: [{title, url}]}
//   集的 url                        audio          {url, headers}
// 书和详情里的 coverUrl、audio 的 url 补成绝对地址；封面请求带 Referer: baseUrl/a/。
(function () {
    var host;

    function abs(u) {
        return u && u.charAt(0) === "/" ? host.getPref("baseUrl").replace(/\/$/, "") + u : u;
    }

    function get(path) {
        return JSON.parse(host.request(abs(path)));
    }

    function books(list) {
        return (list || []).map(function (b) { b.coverUrl = abs(b.coverUrl); return b; });
    }

    host = registerSource({
        id: "test-a",
        name: "测试甲",
        description: "JSON 接口",
        group: "测试",
        loginUrl: "http://127.0.0.1/login",
        loginScript: "window.loggedIn = 1",
        loginAltUrl: "http://127.0.0.1/login2",
        config: [{ type: "text", key: "baseUrl", label: "服务器地址", "default": "" }],

        categoryMenus: function () {
            return get("/a/menus");
        },

        categoryPage: function (url) {
            var page = get(url);
            page.books = books(page.books);
            return page;
        },

        search: function (keywords, page) {
            var r = get("/a/search?q=" + encodeURIComponent(keywords) + "&page=" + page);
            r.books = books(r.books);
            return r;
        },

        bookDetail: function (bookUrl) {
            var d = get(bookUrl);
            d.coverUrl = abs(d.coverUrl);
            return d;
        },

        audio: function (episodeUrl) {
            var a = get(episodeUrl);
            a.url = abs(a.url);
            return a;
        },

        coverHeaders: function () {
            return { Referer: abs("/a/") };
        }
    });
})();
