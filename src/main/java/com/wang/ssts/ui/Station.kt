package com.wang.ssts.ui

/** 一个自定义电台 */
private class Station(val name: String, val url: String, val icon: String)
