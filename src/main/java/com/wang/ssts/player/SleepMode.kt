package com.wang.ssts.player

/** 定时关闭模式（Off=关，Minutes=按时长，EndOfEpisode=到本集末尾）。 */
enum class SleepMode { Off, Minutes, EndOfEpisode }
