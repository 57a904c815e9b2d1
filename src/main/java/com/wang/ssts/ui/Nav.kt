/*
 * Global navigation state: the selected tab, a back stack of screens above it, and a player
 * overlay flag. Opening a book pushes a detail screen. back closes the overlay first, then pops
 * one screen and releases that screen's resources. searchFor clears everything before running a
 * search.
 */
package com.wang.ssts.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.wang.ssts.core.Book
import com.wang.ssts.core.BookRecord
import com.wang.ssts.core.Library
import com.wang.ssts.core.Settings

object Nav {
    /**
     * Starts on the first tab in Settings.tabOrder, or 0 if that order is empty.
     */
    var tab by mutableIntStateOf(Settings.tabOrder.firstOrNull() ?: 0)
    val stack: SnapshotStateList<Screen> = mutableStateListOf<Screen>()
    var playerOpen by mutableStateOf(false)

    fun openBook(book: Book) = openRecord(Library.getOrCreate(book))

    fun openRecord(record: BookRecord) {
        playerOpen = false
        val top = stack.lastOrNull()
        // Identity check that stops the same record from being pushed twice in a row.
        if (top is DetailScreen && top.state.record === record) return
        stack.add(DetailScreen(DetailState(record)))
    }

    fun switchTab(i: Int) {
        tab = i
    }

    fun open(screen: Screen) {
        stack.add(screen)
    }

    /**
     * Returns false only when there is no overlay and no screen left to close.
     */
    fun back(): Boolean {
        if (playerOpen) {
            playerOpen = false
            return true
        }
        val removed = stack.removeLastOrNull() ?: return false
        // Disposing cancels the popped detail screen's loading coroutine.
        if (removed is DetailScreen) removed.state.dispose()
        if (removed is WebScreen) removed.onClosed()
        return true
    }

    fun searchFor(keyword: String) {
        playerOpen = false
        // playerOpen is already false, so each back call pops exactly one screen.
        while (stack.isNotEmpty()) back()
        // Sets tab index 2 before starting the search.
        tab = 2
        SearchState.keyword = keyword
        SearchState.search()
    }
}
