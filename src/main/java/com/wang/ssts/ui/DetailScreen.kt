/*
 * Back-stack entry holding a DetailState; Nav disposes that state when it pops this entry.
 */
package com.wang.ssts.ui

class DetailScreen(val state: DetailState) : Screen
