package com.wang.ssts.core

/** 分类标签：标题 + 该分类对应的页面 URL */
data class CategoryTab(
    val title: String,
    val url: String,
)
