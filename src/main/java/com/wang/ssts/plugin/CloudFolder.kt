package com.wang.ssts.plugin

/** 源列出或搜到的一个文件夹：id、名称与路径。 */
class CloudFolder(val id: String, val name: String, val path: String)
