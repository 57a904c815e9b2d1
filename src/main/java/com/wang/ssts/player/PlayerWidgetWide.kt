package com.wang.ssts.player

/** 播放器小部件 · 宽屏。 */
class PlayerWidgetWide : PlayerWidget()
