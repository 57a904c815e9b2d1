/*
 * Stores an offline book's identity and display fields, keyed the same way as BookRecord, and
 * rebuilds a Book from them.
 */
package com.wang.ssts.core

/** 每本离线书的信息 */
class DownloadBook(
    val sourceId: String,
    val bookUrl: String,
    val title: String,
    val coverUrl: String,
    val author: String,
    val artist: String,
) {
    val key get() = BookRecord.makeKey(sourceId, bookUrl)

    /** 转回 Book */
    fun toBook() = Book(coverUrl, bookUrl, title, author, artist, sourceId = sourceId)
}
