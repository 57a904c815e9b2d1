package com.wang.ssts.ui

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so all items get the same null key.
 */
object CategoryBarDefaultKey : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
