/*
 * Key function that maps every item to null, whatever its value.
 */
package com.wang.ssts.ui

object CategoryBarDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
