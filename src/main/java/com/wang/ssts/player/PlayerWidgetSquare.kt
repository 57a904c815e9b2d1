package com.wang.ssts.player

/** 播放器小部件 · 方形。 */
class PlayerWidgetSquare : PlayerWidget()
