package com.wang.ssts.ui

/**
 * 内置网页页面的参数：标题、地址 [url]、是否桌面模式、是否自动关闭、
 * 注入脚本 [script]、另一地址 [altUrl] 和关闭回调 [onClosed]。
 */
class WebScreen(
    val title: String,
    val url: String,
    val desktop: Boolean,
    val autoClose: Boolean,
    val script: String = "",
    val altUrl: String = "",
    val onClosed: () -> Unit = {},
) : Screen
