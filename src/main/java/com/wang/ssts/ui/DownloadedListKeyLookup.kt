package com.wang.ssts.ui

/**
 * Turns an index into a key by applying key to items[index]. An out-of-range index throws.
 */
class DownloadedListKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
