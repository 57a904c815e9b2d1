/*
 * Renders a listening-statistics card with three total tiles, a 7/30-day range switch, a caption
 * for one chosen day, and a bar chart with day labels under it. Daily data comes from
 * ListenStats.recent(range) as pairs of a Calendar day and a count of seconds, and the last pair
 * is treated as today. Two pieces of state drive the card: range, set by the segmented buttons,
 * and selected, a count of days back from today that is set by tapping a bar. The bar row and the
 * label row use the same weights and spacing, so each label lines up under its bar.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.wang.ssts.core.ListenStats
import java.util.Calendar

/** Listening dashboard: headline totals plus a daily bar chart. */
@Composable
fun ListenStatsCard() {
    // Number of days shown, either 7 or 30; the chart, spacing, bar widths and labels all switch
    // on it.
    var range by remember { mutableIntStateOf(7) }
    val days = ListenStats.recent(range)
    // Keyed on range, so switching between 7 and 30 days resets the selection to 0, which is
    // today, and the index always stays inside the new list.
    var selected by remember(range) { mutableIntStateOf(0) }
    // The 7-day tile always sums its own 7-day query, so it does not change when the chart shows
    // 30 days.
    val weekTotal = ListenStats.recent(7).sumOf { it.second }
    val accent = MaterialTheme.colorScheme.primary

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The last pair is today; days must not be empty, or last() and the maxOf below throw.
            Tile("今天", listenDuration(days.last().second), Modifier.weight(1f))
            Tile("近 7 天", listenDuration(weekTotal), Modifier.weight(1f))
            Tile("累计", listenDuration(ListenStats.total), Modifier.weight(1f))
        }

        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) {
            // index is the button's position out of 2, which SegmentedButtonDefaults.itemShape
            // uses to round only the outer ends of the row.
            for ((index, d) in listOf(7, 30).withIndex()) {
                SegmentedButton(
                    selected = range == d,
                    onClick = { range = d },
                    shape = SegmentedButtonDefaults.itemShape(index, 2),
                    label = {
                        Text(
                            if (d == 7) "本周" else "本月",
                            softWrap = false,
                            overflow = TextOverflow.Visible,
                        )
                    },
                )
            }
        }

        // Context for whatever day is selected.
        val sel = days[days.size - 1 - selected]
        // Calendar.MONTH counts from 0, so 1 is added; Calendar.DAY_OF_WEEK runs from 1 (Sunday)
        // to 7, so subtracting 1 gives an index into WEEKDAYS.
        val md = "${sel.first.get(Calendar.MONTH) + 1} 月 ${sel.first.get(Calendar.DAY_OF_MONTH)} 日 " +
            "周${WEEKDAYS[sel.first.get(Calendar.DAY_OF_WEEK) - 1]} · ${listenDuration(sel.second)}"
        Text(
            md,
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Every bar is scaled against the largest day in view, so the tallest bar fills the chart.
        val peak = maxOf(days.maxOf { it.second }, 60) // chart's full scale is at least one minute
        val chartHeight = 132.dp

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(chartHeight),
            horizontalArrangement = Arrangement.spacedBy(if (range == 7) 10.dp else 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for ((index, entry) in days.withIndex()) {
                val seconds = entry.second
                // Position counted back from today.
                val daysAgo = days.size - 1 - index
                // Remembered once per loop position, so each bar keeps its own interaction source
                // across recompositions; indication = null removes the press ripple.
                val barInteraction = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(interactionSource = barInteraction, indication = null) { selected = daysAgo },
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // Empty days render a flat stub.
                    val frac = when {
                        // A day of zero gets a 2% stub, while any nonzero day is held to at least
                        // 4%, so a short session stays visibly taller. For example, 60 s against a
                        // 3600 s peak gives about 0.017, which is raised to 0.04.
                        seconds == 0 -> 0.02f
                        else -> (seconds.toFloat() / peak).coerceIn(0.04f, 1f)
                    }
                    // Order matters: an empty day stays outlined even when it is selected, and
                    // only nonzero days can take the full accent.
                    val color = when {
                        seconds == 0 -> MaterialTheme.colorScheme.outlineVariant
                        daysAgo == selected -> accent
                        else -> accent.copy(alpha = 0.35f)
                    }
                    // Bars fill their slot but are capped at 34 dp in the 7-day view so they do
                    // not become too wide; the 100 dp cap in the 30-day view rarely applies once
                    // the slots are narrow.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = if (range == 7) 34.dp else 100.dp)
                            .fillMaxHeight(frac)
                            .clip(RoundedCornerShape(if (range == 7) 6.dp else 3.dp))
                            .background(color),
                    )
                }
            }
        }

        // Uses the same spacing and weight(1f) per item as the bar row, so label slots match bar
        // slots exactly.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(if (range == 7) 10.dp else 3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for ((index, entry) in days.withIndex()) {
                val day = entry.first
                val daysAgo = days.size - 1 - index
                val label = when {
                    range == 7 -> if (daysAgo == 0) "今天" else "周${WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1]}"
                    // In the 30-day view only every fifth day back from today is labelled with its
                    // day of month (today, 5 days ago, 10 days ago and so on), and the other slots
                    // are left blank.
                    daysAgo % 5 == 0 -> "${day.get(Calendar.DAY_OF_MONTH)}"
                    else -> ""
                }
                // With unbounded wrapContentWidth the label can be wider than its narrow slot and
                // stay on one line, centred over the bar.
                Text(
                    label,
                    modifier = Modifier
                        .weight(1f)
                        .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true),
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (daysAgo == selected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Draws one total tile as a rounded card with a small grey label above a bold single-line value;
 * the caller passes weight(1f) so the three tiles share the row equally.
 */
@Composable
private fun Tile(label: String, value: String, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .padding(horizontal = 10.dp, vertical = 10.dp),
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            value,
            modifier = Modifier.padding(top = 2.dp),
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Formats seconds with whole-unit floor division. For example, 3725 gives h = 1 and m = 2, so the
 * result is "1 小时 2 分"; 3600 gives "1 小时" because the minute part is dropped when it is zero.
 */
internal fun listenDuration(seconds: Int): String = when {
    seconds / 3600 > 0 -> {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        if (m > 0) "$h 小时 $m 分" else "$h 小时"
    }

    // Seconds past the last full minute are dropped, so 119 gives "1 分钟".
    seconds / 60 > 0 -> "${seconds / 60} 分钟"
    seconds > 0 -> "不到 1 分钟"
    else -> "0 分钟"
}

/**
 * Indexed by Calendar.DAY_OF_WEEK - 1, so index 0 is Sunday.
 */
private val WEEKDAYS = listOf("日", "一", "二", "三", "四", "五", "六")
