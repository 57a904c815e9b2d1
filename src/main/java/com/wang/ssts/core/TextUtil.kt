package com.wang.ssts.core

import org.jsoup.parser.Parser

object TextUtil {

    private val lineBreakTags = Regex("<\\s*(br|/p|/div|/li|/h\\d)\\s*/?\\s*>", RegexOption.IGNORE_CASE)

    private val tags = Regex("<[^>]+>")

    private val blankLines = Regex("\\n\\s*\\n+")

    /** 把长文本里的 HTML 标签清洗成干净的纯文本（换行/实体解码/不间断空格） */
    fun cleanHtml(text: String?): String {
        if (text.isNullOrBlank()) return ""
        var result = text
        // Tags are stripped only when both '<' and '>' are present, so text like "a < b" keeps its
        // bracket.
        if ('<' in result && '>' in result) {
            // 先把块级换行标签转成 \n，再剥掉其余标签
            result = result.replace(lineBreakTags, "\n").replace(tags, "")
        }
        // Entities are decoded after stripping, so an escaped "&lt;b&gt;" survives as literal
        // text.
        result = Parser.unescapeEntities(result, false)
        // 不间断空格转成普通空格，并去掉 \r
        result = result.replace('\u00A0', ' ').replace("\r", "")
        return result.replace(blankLines, "\n\n").trim()
    }

    /** 毫秒 -> mm:ss 或 h:mm:ss */
    fun formatTime(ms: Long): String {
        // Negative values clamp to zero; e.g. 3725000 ms gives "1:02:05" and 65000 ms gives
        // "01:05".
        val total = (if (ms < 0) 0 else ms) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
    }
}
