/*
 * Plain value holder for a book's listing fields; every field defaults to an empty string.
 */
package com.wang.ssts.core

data class Book(
    val coverUrl: String = "",
    val bookUrl: String = "",
    val title: String = "",
    val author: String = "",
    val artist: String = "",
    val intro: String = "",
    val status: String = "",
    val sourceId: String = ""
)
