// 内置源：本地文件。浏览“设置 → 本地文件”里选的文件夹：其中的子文件夹是书（bookUrl 为文件夹 id），
// 书里（含更深的子文件夹）的音频文件是集（url 为文件 id），播放地址是文件的 content:// uri。

var AUDIO = /\.(mp3|m4a|m4b|aac|flac|ogg|opus|wav|wma|ape|amr)$/i;

// 按名称自然排序：“第2集”排在“第10集”前面。
function byName(a, b) {
    var x = a.name.toLowerCase().match(/\d+|\D+/g) || [];
    var y = b.name.toLowerCase().match(/\d+|\D+/g) || [];
    for (var i = 0; i < x.length && i < y.length; i++) {
        if (x[i] === y[i]) continue;
        if (/^\d/.test(x[i]) && /^\d/.test(y[i]) && x[i] - y[i] !== 0) return x[i] - y[i];
        return x[i] < y[i] ? -1 : 1;
    }
    return x.length - y.length;
}

var host = registerSource({
    id: "b4e0a7c39d6f4a218e5c7f10a3d9b6c4",
    name: "本地文件",
    description: "手机上的音频文件",

    categoryMenus: function () {
        return [{ title: "本地文件", tabs: [{ title: "全部", url: "root" }] }];
    },

    categoryPage: function () {
        var books = host.localList("").filter(function (f) { return f.isDir; }).sort(byName)
            .map(function (f) { return { bookUrl: f.id, title: f.name }; });
        return { books: books };
    },

    bookDetail: function (dirId) {
        var episodes = [];
        (function walk(id, prefix) {
            host.localList(id).sort(byName).forEach(function (f) {
                if (f.isDir) walk(f.id, prefix + f.name + "/");
                else if (AUDIO.test(f.name)) episodes.push({ title: prefix + f.name.replace(/\.[^.]+$/, ""), url: f.id });
            });
        })(dirId, "");
        return { episodes: episodes };
    },

    audio: function (fileId) {
        return host.localUri(fileId);
    }
});
