/*
 * Turns a per-item contentType function into a per-index one by reading items[index].
 */
package com.wang.ssts.ui

class CategoryBarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
