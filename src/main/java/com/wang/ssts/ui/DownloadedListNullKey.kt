package com.wang.ssts.ui

/**
 * A key function that ignores its item and always returns null.
 */
object DownloadedListNullKey: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
