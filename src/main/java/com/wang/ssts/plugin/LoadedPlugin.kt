package com.wang.ssts.plugin

/** 一个已加载的插件：其引擎及从中解析出的音源条目。 */
class LoadedPlugin(val engine: PluginEngine, val entries: List<SourceEntry>)
