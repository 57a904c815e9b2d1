package com.wang.ssts.core

/** 公告：标题、正文，可关闭与否，可选按钮文字与链接。 */
class Notice(
    val id: String,
    val title: String,
    val message: String,
    val dismissible: Boolean,
    val buttonText: String,
    val buttonUrl: String,
)
