/*
 * Stateless singleton Screen entry that Nav pushes through open.
 */
package com.wang.ssts.ui

data object LogScreen : Screen
