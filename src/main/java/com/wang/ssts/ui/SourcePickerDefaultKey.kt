package com.wang.ssts.ui

/**
 * A null key for every item leaves the lazy list keying rows by position.
 */
internal object SourcePickerDefaultKey : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?): Any? = null
}
