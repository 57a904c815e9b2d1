/*
 * Holds one page of category books plus the paging state.
 */
package com.wang.ssts.core

/**
 * 分类页结果：当前页书籍 + 是否还有下一页
 */
class CategoryPage(
    val books: List<Book>,
    val currentPage: Int = 1,
    val totalPage: Int = 1,
    /** 下一页 URL；null 或空串表示没有下一页 */
    val nextUrl: String? = null,
) {
    /**
     * Requires both a non-empty nextUrl and currentPage below totalPage, so page 3 of 3 with a
     * nextUrl still stops.
     */
    val hasMore: Boolean get() = nextUrl != null && nextUrl.isNotEmpty()
            && currentPage < totalPage
}
