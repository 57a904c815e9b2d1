/*
 * Adapts a per-source content-type function for filter chips into an index-based lookup over
 * items.
 */
package com.wang.ssts.ui

    internal class SearchFilterChipContentType(
        private val contentType: ( SourceSearch) -> Any?,
        private val items: List<SourceSearch>
                                              ) : (Int) -> Any? {
        override operator fun invoke(index: Int): Any? = contentType(items[index])
}
