/*
 * Shows a bottom sheet where the user sets a sleep timer and passes the choice to
 * Player.configureSleep. The sheet has three parts: how the timer starts (segmented trigger 0, 1
 * or 2), an episode count to stop after, and an hours/minutes duration picked on two Wheel lists.
 * Local state is seeded from Settings and Player. The episode chips, the custom-count dialog and
 * both wheels all write the same episodes variable. A positive count dims the wheels, and turning
 * a wheel resets the count to zero, so only one stop mode is active at a time. Wheel works out its
 * value from the scroll position and reports it back through onChange.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.wang.ssts.core.Settings
import com.wang.ssts.player.Player
import com.wang.ssts.player.SleepMode

/** 单个滚轮行的高度。 */
internal val WHEEL_ITEM = 44.dp

/** 睡眠计时面板：设置开启方式、按集关闭或定时关闭。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SleepSheet(onDismiss: () -> Unit) {
    var trigger by remember { mutableIntStateOf(Settings.sleepTrigger) }
    // A live stream starts with no episode count, and the episode row is hidden for it, so only
    // the duration can apply.
    var episodes by remember { mutableIntStateOf(if (Player.isLive) 0 else Settings.sleepPlanEpisodes) }
    // The saved minutes are clamped to 1..1439 so that the hours wheel (0..23) and the minutes
    // wheel (0..59) can both show the value; for example 90 gives hours 1 and minutes 30, and 2000
    // gives 23:59.
    val total = Settings.sleepPlanMinutes.coerceIn(1, 1439)
    var hours by remember { mutableIntStateOf(total / 60) }
    var minutes by remember { mutableIntStateOf(total % 60) }
    var customOpen by remember { mutableStateOf(false) }

    if (customOpen) {
        // This state is remembered inside the if, so it is dropped when the dialog closes;
        // reopening seeds the field again from the current episodes.
        var text by remember { mutableStateOf(if (episodes > 0) episodes.toString() else "") }
        // Empty text gives 0, which disables confirm. Input is filtered to at most three digits,
        // so n stays in 0..999. A confirmed value of 1..10 highlights the matching numbered chip
        // instead of the custom one.
        val n = text.toIntOrNull() ?: 0
        AlertDialog(
            onDismissRequest = { customOpen = false },
            confirmButton = {
                TextButton(onClick = { customOpen = false; episodes = n }, enabled = n > 0) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { customOpen = false }) { Text("取消") } },
            title = { Text("按集关闭") },
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.filter(Char::isDigit).take(3) },
                    label = { Text("集数") },
                    supportingText = { Text("播完第 N 集后暂停") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
            },
        )
    }

    // skipPartiallyExpanded makes the sheet open straight to its full height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            // The status line appears only while Player reports an active sleep mode.
            if (Player.sleepMode != SleepMode.Off) {
                Text(
                    "正在定时：${Player.sleepText}",
                    Modifier.padding(bottom = 10.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Label("开启方式")
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                SegmentedButton(trigger == 0, { trigger = 0 }, SegmentedButtonDefaults.itemShape(0, 3)) { Text("现在开始") }
                SegmentedButton(trigger == 1, { trigger = 1 }, SegmentedButtonDefaults.itemShape(1, 3)) { Text("播放时开始") }
                SegmentedButton(trigger == 2, { trigger = 2 }, SegmentedButtonDefaults.itemShape(2, 3)) { Text("锁屏时开始") }
            }
            // Any trigger value other than 1 or 2 gets the same hint as 0.
            val hint = when (trigger) {
                1 -> "每次开始播放都自动开始计时，到点暂停"
                2 -> "锁屏时自动开始计时；解锁后取消，下次锁屏重新计时"
                else -> "现在开始计时，到点暂停，只这一次"
            }
            Text(
                hint,
                Modifier.padding(top = 6.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

            if (!Player.isLive) {
                Label("按集关闭")
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip that is already selected sets the same value again, so a chip
                    // cannot be switched off this way; moving a wheel is what clears the count.
                    items((1..10).toList()) { n ->
                        FilterChip(
                            selected = episodes == n,
                            onClick = { episodes = n },
                            label = { Text("$n") },
                        )
                    }
                    // This chip counts as selected for any count above 10, and its label then
                    // shows that count; tapping it always opens the dialog.
                    item {
                        FilterChip(
                            selected = episodes > 10,
                            onClick = { customOpen = true },
                            label = { Text(if (episodes > 10) "${episodes}集" else "自定义") },
                        )
                    }
                }
            }

            Label("定时关闭")
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                // A positive episode count dims both wheels. Any change a wheel reports sets
                // episodes to 0, which switches to the duration. On first composition the wheel
                // does not call this callback, so opening the sheet keeps a saved episode count.
                Wheel(24, hours, "小时", Modifier.weight(1f), episodes > 0) {
                    hours = it
                    episodes = 0
                }
                Wheel(60, minutes, "分钟", Modifier.weight(1f), episodes > 0) {
                    minutes = it
                    episodes = 0
                }
            }

            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Clears the sleep timer in Player and closes the sheet, whatever is selected in
                // it.
                OutlinedButton(onClick = { Player.clearSleep(); onDismiss() }, Modifier.weight(1f)) { Text("取消定时") }
                // Start is enabled when either mode has a value. If only episodes is set and the
                // wheels read 00:00, the saved Settings minutes are passed instead; for example
                // episodes 3 at 00:00 sends (trigger, 3, saved minutes).
                val minuteTotal = hours * 60 + minutes
                val ready = episodes > 0 || minuteTotal > 0
                Button(
                    onClick = {
                        Player.configureSleep(trigger, episodes, if (minuteTotal > 0) minuteTotal else Settings.sleepPlanMinutes)
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = ready,
                ) { Text("开始定时") }
            }
        }
    }
}

/**
 * Section heading used above each group of controls in the sheet.
 */
@Composable
private fun Label(text: String) {
    Text(
        text,
        Modifier.padding(top = 16.dp, bottom = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
    )
}

/**
 * A snapping wheel picker three rows tall, with the middle row holding the selection. One item
 * height of content padding above and below lets both index 0 and index count-1 scroll into the
 * middle row.
 */
@Composable
private fun Wheel(
    count: Int,
    value: Int,
    unit: String,
    modifier: Modifier,
    dimmed: Boolean,
    onChange: (Int) -> Unit,
) {
    // With that top padding, starting at index value with offset 0 puts item value in the middle
    // row. The index is clamped so it stays inside 0..count-1.
    val listState = rememberLazyListState(value.coerceIn(0, count - 1))
    val itemHeight = WHEEL_ITEM
    val density = LocalDensity.current
    // The index is rounded to the nearest item. At 44dp and density 2 an item is 88px, so half is
    // 44; first index 5 with offset 50 selects 6. The result is clamped to count-1 as well.
    val selected by remember {
        derivedStateOf {
            val halfItemPx = with(density) { itemHeight.toPx() } / 2
            (listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset > halfItemPx) 1 else 0)
                .coerceIn(0, count - 1)
        }
    }
    // The check on value means the first composition, where selected equals value, does not report
    // a change; later scrolling reports each new selection once.
    LaunchedEffect(selected) { if (selected != value) onChange(selected) }

    // Three item heights are visible: the padding row, the centred selection and one row below it.
    Box(modifier.height(itemHeight * 3), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(vertical = itemHeight),
            flingBehavior = rememberSnapFlingBehavior(listState),
        ) {
            items(count) { n ->
                val focused = selected == n
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(itemHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    // %02d pads to two digits, so 5 shows as 05.
                    Text(
                        "%02d".format(n),
                        color = when {
                            // Dimmed takes priority over focus. The flag changes only the
                            // colour, so the wheel still scrolls, and scrolling it switches back
                            // to timer mode.
                            dimmed -> MaterialTheme.colorScheme.outline
                            focused -> MaterialTheme.colorScheme.primary
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = if (focused) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.bodyLarge,
                        fontWeight = if (focused) FontWeight.Bold else null,
                    )
                    // The unit text is added only next to the focused number. Its start padding
                    // pushes it right of the centred digits.
                    if (focused) {
                        Text(
                            unit,
                            Modifier.padding(start = 58.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
        // The two dividers sit at one and two item heights, framing the middle row that selected
        // refers to.
        HorizontalDivider(Modifier.offset(y = itemHeight), thickness = 1.5.dp)
        HorizontalDivider(Modifier.offset(y = itemHeight * 2), thickness = 1.5.dp)
    }
}
