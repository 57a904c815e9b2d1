package com.wang.ssts.ui

import com.wang.ssts.core.DownloadBook

/** 打开已下载的书籍。 */
internal class DownloadedOpenBookAction(private val book: DownloadBook) : () -> Unit {
    /**
     * The download record is converted to a Book before navigation.
     */
    override fun invoke() {
        Nav.openBook(book.toBook())
    }
}
