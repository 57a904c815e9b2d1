package com.wang.ssts.core

/** 分类菜单：标题及其下的分类入口。 */
data class CategoryMenu(
    val title: String,
    val tabs: List<CategoryTab>
)
