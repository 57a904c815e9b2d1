/*
 * Shows the radio rows first and the local files row after them.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.Composable

@Composable
internal fun RadioAndLocalFilesSettings() {
    RadioRows()
    LocalFilesRow()
}
