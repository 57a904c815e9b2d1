package com.wang.ssts.ui

import kotlin.jvm.internal.Lambda

class CategoryBarItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Looks up the item by index, then applies key; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
