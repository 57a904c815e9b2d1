package com.wang.ssts.ui

/**
 * 内置网页页面的参数：标题、地址 [url]、是否桌面模式、是否自动关闭、
 * 注入脚本 [script]、另一地址 [altUrl]、打开前是否清掉站点 cookie [clearCookies] 和关闭回调 [onClosed]。
 */
class WebScreen(
    val title: String,
    val url: String,
    val desktop: Boolean,
    val autoClose: Boolean = false,
    val script: String = "",
    val altUrl: String = "",
    val clearCookies: Boolean = false,
    val onClosed: () -> Unit = {},
) : Screen
