/*
 * A callback that marks this book as pending deletion by storing it in the shared holder.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.MutableState
import com.wang.ssts.core.DownloadBook

/** 将书籍设为待删除项。 */
internal class DownloadedDeleteAction(
    private val book: DownloadBook,
    private val deleting: MutableState<DownloadBook?>,
) : () -> Unit {
    override fun invoke() {
        deleting.value = book
    }
}
