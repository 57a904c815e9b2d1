package com.wang.ssts.core

/**
 * 源私有配置项声明：类型、键、显示名、默认值和可选项。
 */
class ConfigItem(val type: String, val key: String, val label: String,
                 val default: String, val options: List<String>)
