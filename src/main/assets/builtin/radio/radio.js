// 内置源：自定义电台。电台列表是设置页写在本源偏好 "stations" 里的 JSON 数组 [{name, url, icon}]。
// 每个电台是一本书（bookUrl 为直播流地址，封面为电台图标），唯一的一集“直播”就是直播流。

function stations() {
    try {
        return JSON.parse(host.getPref("stations") || "[]");
    } catch (e) {
        return [];
    }
}

var host = registerSource({
    id: "d7e75af1eb2fc241e12c6fc9990460a3",
    name: "自定义电台",
    description: "设置里添加的电台",

    categoryMenus: function () {
        return [{ title: "自定义电台", tabs: [{ title: "全部", url: "stations" }] }];
    },

    categoryPage: function () {
        return {
            books: stations().map(function (s) {
                return { bookUrl: s.url || "", title: s.name || "", coverUrl: s.icon || "" };
            })
        };
    },

    bookDetail: function (url) {
        var s = stations().filter(function (x) { return x.url === url; })[0] || {};
        return {
            title: s.name || "",
            coverUrl: s.icon || "",
            episodes: [{ title: "直播", url: url, live: true }]
        };
    }
});
