/*
 * Adds up listening seconds per local calendar day in days, fed by repeated tick calls, and stores
 * the map in listen-stats.json. tick measures the gap since its previous call, and it counts the
 * gap only while playing and only if the gap is at most 5 s. Leftover milliseconds carry over
 * between ticks. The file is written after 30 unsaved seconds or when playback stops.
 */
package com.wang.ssts.core

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

/** 听书统计 —— 只在播放时记（暂停的时间不算），按自然日攒秒数。 */
object ListenStats {

    private lateinit var file: File
    val days: SnapshotStateMap<String, Int> = mutableStateMapOf()
    /**
     * Zero means no baseline: the first playing tick after a pause sees a huge delta, so it only
     * sets the baseline.
     */
    private var lastTick = 0L
    private var carryMs = 0L
    private var unsaved = 0

    /**
     * A fixed pattern and US locale keep keys ASCII, so they sort by date as plain strings.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun init(context: Context) {
        file = File(context.filesDir, "listen-stats.json")
        runCatching {
            val json = JSONObject(file.readText())
            for (key in json.keys()) days[key] = json.optInt(key)
        }
    }

    fun key(calendar: Calendar): String = format.format(calendar.time)

    /** 最近 [count] 天的秒数（旧 → 新）。 */
    fun recent(count: Int): List<Pair<Calendar, Int>> = (count - 1 downTo 0).map { back ->
        Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -back) }
            .let { it to (days[key(it)] ?: 0) }
    }

    val total: Int get() = days.values.sum()

    /** 播放时累加，否则 lastTick 清零——暂停时间不计入。 */
    fun tick(playing: Boolean) {
        val now = System.currentTimeMillis()
        val delta = now - lastTick
        lastTick = if (playing) now else 0
        if (!playing) {
            if (unsaved > 0) save()
            return
        }
        // Ticks 1000 ms apart add 1000 each, but a 7000 ms gap adds nothing.
        if (delta <= 0 || delta > 5000) return // 超过 5 秒的间隔不计
        carryMs += delta
        if (carryMs >= 1000) {
            val secs = (carryMs / 1000).toInt()
            // A carry of 2300 ms credits 2 seconds and keeps 300 ms.
            carryMs -= secs * 1000L
            // Seconds go to the day on which they cross the threshold.
            val day = key(Calendar.getInstance())
            days[day] = (days[day] ?: 0) + secs
            unsaved += secs
            if (unsaved >= 30) save()
        }
    }

    private fun save() {
        unsaved = 0
        // Called before init, this only resets the counter.
        if (!::file.isInitialized) return
        val json = JSONObject()
        days.toSortedMap().forEach { (k, v) -> json.put(k, v) }
        writeAtomically(file, json.toString())
    }
}
