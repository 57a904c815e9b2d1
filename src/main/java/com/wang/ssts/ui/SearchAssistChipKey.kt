/*
 * Turns a per-source key function into an index-based one by resolving items[index] first.
 */
package com.wang.ssts.ui

    internal class SearchAssistChipKey(
        private val key: ( SourceSearch) -> Any?,
        private val items: List<SourceSearch>
                                      ) : (Int) -> Any? {
        override operator fun invoke(index: Int): Any? = key(items[index])
}
