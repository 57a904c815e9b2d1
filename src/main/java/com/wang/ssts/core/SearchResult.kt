/*
 * Holds one page of found books plus the total page count.
 */
package com.wang.ssts.core

class SearchResult(val books: List<Book>, val totalPage: Int)
