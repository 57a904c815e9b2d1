/*
 * Search state for one source: books, status and error are Compose state that trigger
 * recomposition, while the page counters are plain fields.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.wang.ssts.core.Book
import com.wang.ssts.plugin.SourceEntry

class SourceSearch(val entry: SourceEntry) {
    val books = mutableStateListOf<Book>()
    var page = 1
    var totalPage = 1
    var status by mutableStateOf(SearchStatus.Waiting)
    var error by mutableStateOf<String?>(null)
    /**
     * With both counters at 1, there is no next page.
     */
    val hasMore get() = page < totalPage
}
