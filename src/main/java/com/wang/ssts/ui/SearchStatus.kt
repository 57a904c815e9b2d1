/*
 * Plain enum of search states; the constants carry no data.
 */
package com.wang.ssts.ui

enum class SearchStatus { Waiting, Loading, Done, Empty, Failed, NeedsVerification }
