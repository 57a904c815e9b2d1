package com.wang.ssts.player

import java.io.IOException

/** 解析失败时抛出的异常。 */
internal class ResolveException(message: String) : IOException(message)
