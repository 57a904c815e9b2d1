/*
 * Holds one update-check result and builds it from the update endpoint's JSON, where a missing
 * versionCode or forceUpdate falls back to 0 or false through optLong and optBoolean.
 */
package com.wang.ssts.core

import org.json.JSONObject

/**
 * 版本更新信息，由应用内更新检查解析产生。[versionCode] 用于与当前 app 的 versionCode 比较判定是否有更新。
 */
class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val message: String,
) {
    companion object {

        /** 从更新接口返回的 JSON 解析，更新说明取自 updateMessage 字段 */
        fun parse(json: String): UpdateInfo {
            // Malformed JSON makes JSONObject throw, which Updater.check turns into a null result.
            val o = JSONObject(json)
            return UpdateInfo(
                versionCode = o.optLong("versionCode"),
                versionName = o.str("versionName"),
                forceUpdate = o.optBoolean("forceUpdate"),
                downloadUrl = o.str("downloadUrl"),
                message = o.str("updateMessage"),
            )
        }
    }
}
