/*
 * Key function that ignores its argument and always returns null.
 */
package com.wang.ssts.ui

internal object SourcePickerDefaultKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
