/*
 * Returns null for every input, so no content type is assigned.
 */
package com.wang.ssts.ui

    internal object SearchAssistChipNoContentType : (Any?) -> Any? {
        override fun invoke(item: Any?): Any? = null
}
