// Stand-in for the Umeng analytics SDK, which no registry serves: only the members SstsApp calls.
// It records nothing and sends nothing.
package com.umeng.analytics

object MobclickAgent {
    enum class PageMode { AUTO }

    /**
     * Ignores the mode; the real SDK sets how page visits are collected.
     */
    fun setPageCollectionMode(mode: PageMode) {}
}
