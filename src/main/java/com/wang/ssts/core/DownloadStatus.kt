/*
 * States a DownloadItem's status can take; new items start Queued.
 */
package com.wang.ssts.core

enum class DownloadStatus { Queued, Downloading, Done, Failed }
