package com.wang.ssts.core

/** 书籍详情：集列表与元数据。 */
class BookDetail(
    val episodes: List<Episode>,
    val intro: String = "",
    val author: String = "",
    val artist: String = "",
    val coverUrl: String = "",
    val title: String = "",
    val status: String = ""
)
