package com.wang.ssts.ui

import kotlin.jvm.internal.Lambda

class CategoryBarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Same index lookup as CategoryBarItemKey, applying contentType instead of key.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
