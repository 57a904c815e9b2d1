package com.wang.ssts.ui

/** 一个自定义电台 */
internal class Station(val name: String, val url: String, val icon: String)
