package com.wang.ssts.core

/**
 * 章/集。
 */
data class Episode(
    val title: String,
    val url: String,
    val isFree: Boolean = true,
    val live: Boolean = false,
)
