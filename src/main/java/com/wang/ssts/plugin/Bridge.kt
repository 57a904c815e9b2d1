package com.wang.ssts.plugin

/**
 * JS↔原生 桥：按 [sourceId] 创建一个 [HostApi]。
 */
class Bridge(private val engine: PluginEngine) {
    /**
     * Each call builds a new HostApi; all share this bridge's engine.
     */
    fun host(sourceId: String, sourceName: String): HostApi =
        HostApi(engine, sourceId, sourceName)
}
