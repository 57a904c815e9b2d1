package com.wang.ssts.plugin

/** 插件加载/运行错误。 */
class PluginException(message: String, cause: Throwable? = null) : Exception(message, cause)
