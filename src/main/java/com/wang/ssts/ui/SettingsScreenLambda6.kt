package com.wang.ssts.ui

import androidx.compose.runtime.Composable

@Composable
internal fun SettingsScreenLambda6() {
    // RadioRows is composed above LocalFilesRow.
    RadioRows()
    LocalFilesRow()
}
