/*
 * Sealed type covering everything Nav's back stack can hold.
 */
package com.wang.ssts.ui

sealed interface Screen
