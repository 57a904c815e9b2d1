/*
 * Draws the full-screen player for the current Player.book: a header row, the cover, titles and an
 * error line, then either a live play/pause button or a seek slider with a transport row, and
 * finally a row of tool buttons that each open their own dialog. It reads its values from Player
 * and Settings each time it composes, and every control writes back through Player methods rather
 * than keeping a local copy. The only local state is each button's dialog-visibility flag and the
 * slider's drag state. Nav.playerOpen and Nav.openRecord are the ways out of this screen.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.ContentCut
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wang.ssts.core.Settings
import com.wang.ssts.core.TextUtil
import com.wang.ssts.player.Player
import com.wang.ssts.player.SleepMode
import com.wang.ssts.plugin.Plugins
import kotlin.math.roundToInt

/** Round to 0.05 steps, clamped to the dialog's allowed range. */
fun snapSpeed(speed: Float) = ((speed * 20).roundToInt() / 20f).coerceIn(0.5f, 3f)

/** "1.00" → "1x", "1.43" → "1.43x". */
fun speedLabel(speed: Float) =
    String.format("%.2f", speed).trimEnd('0').trimEnd('.', ',') + "x"

/** 播放器页面。 */
@Composable
fun PlayerScreen() {
    // The book is read once per composition, and the smart cast after the null check below lets
    // the rest of the body use it without further checks.
    val book = Player.book
    // 整块接住点击，不让点击穿到底下的页面。
    Surface(
        Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { } },
        color = MaterialTheme.colorScheme.background,
    ) {
        // Returning from the Surface lambda still leaves the background and the tap-swallowing
        // modifier in place, so a null book shows an empty screen that blocks touches instead of
        // exposing the page underneath.
        if (book == null) return@Surface
        Column(
            Modifier.systemBarsPadding().fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Collapsing only flips Nav.playerOpen, and nothing here pauses or stops playback.
                IconButton({ Nav.playerOpen = false }, Modifier.padding(start = 0.dp)) {
                    Icon(Icons.Rounded.KeyboardArrowDown, "收起")
                }
                // If no plugin matches sourceId, the safe call plus orEmpty gives an empty string,
                // so the centred label is blank rather than showing "null".
                val sourceName = Plugins.find(book.sourceId)?.name.orEmpty()
                Text(
                    sourceName,
                    Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // This button and the status line below both open the same record page for the
                // book.
                IconButton({ Nav.openRecord(book) }) {
                    Icon(Icons.AutoMirrored.Rounded.List, "目录")
                }
            }
            // weight(1f) gives this Box all the height left after the fixed rows. The cover is 72%
            // of the column width, capped at 260dp, at a 3:4 ratio; on a 360dp-wide screen the
            // column is 312dp after padding, so the cover is about 225dp wide and 300dp tall.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Cover(
                    book.coverUrl,
                    book.title,
                    book.sourceId,
                    Modifier.fillMaxWidth(0.72f).widthIn(max = 260.dp).aspectRatio(0.75f),
                    18.dp,
                )
            }
            // When Player.episodeTitle is empty, the book title is used, so the heading is never
            // blank while a book is loaded.
            Text(
                Player.episodeTitle.ifEmpty { book.title },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            // Live mode shows book.status, and otherwise title and artist are joined with " · ".
            // Blank parts are dropped first, so a blank artist gives just the title with no
            // dangling separator, and both blank gives an empty line.
            val status = if (Player.isLive) book.status else
                listOf(book.title, book.artist).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                status,
                Modifier.padding(top = 6.dp).clickable { Nav.openRecord(book) },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // 固定高度，错误信息出现或消失时下面的布局不移动。
            Text(
                Player.error.orEmpty(),
                Modifier.padding(top = 6.dp).height(34.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Live playback has no seek bar, chapter buttons or skip controls, only a status tag
            // and a single play/pause button.
            if (Player.isLive) {
                Text("● 直播中", Modifier.padding(vertical = 14.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge)
                FilledIconButton({ Player.toggle() }, Modifier.padding(top = 10.dp).size(72.dp)) {
                    Icon(if (Player.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "播放/暂停", Modifier.size(36.dp))
                }
            } else {
                // 拖动中不跟着播放进度走，只在松手那一下真正跳转。
                var dragging by remember { mutableStateOf(false) }
                // dragTo holds the slider value the user is currently dragging to, and it is the
                // value that gets seeked to on release.
                var dragTo by remember { mutableFloatStateOf(0f) }
                val duration = Player.durationMs
                // When duration is unknown (0 or less), max falls back to 1 so the value range is
                // never empty, and the slider is disabled below.
                val max = if (duration > 0) duration.toFloat() else 1f
                // The live position is clamped into 0..max so it never falls outside the slider's
                // range; with an unknown duration, any position shows as the range's end.
                val shown = if (dragging) dragTo else Player.positionMs.toFloat().coerceIn(0f, max)
                // onValueChange only records the drag, and onValueChangeFinished performs a single
                // Player.seekTo with the last dragged value before clearing the flag, so the thumb
                // stops following playback until the seek is issued.
                Slider(
                    shown, { dragging = true; dragTo = it }, Modifier.fillMaxWidth(),
                    enabled = duration > 0, valueRange = 0f..max,
                    onValueChangeFinished = { Player.seekTo(dragTo.toLong()); dragging = false },
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Because this uses shown, the elapsed-time label previews the drag target
                    // while dragging instead of the real position.
                    Text(TextUtil.formatTime(shown.toLong()), style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.weight(1f))
                    // An unknown duration shows "--:--" rather than formatting 0 or a negative
                    // number.
                    Text(
                        if (duration > 0) TextUtil.formatTime(duration) else "--:--",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // 上一章/快退/播放/快进/下一章一排摊开，播放键在正中。
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chapter navigation goes straight through Player.previous and Player.next,
                    // with no bounds check here.
                    IconButton({ Player.previous() }, Modifier.size(52.dp)) {
                        Icon(Icons.Rounded.SkipPrevious, "上一章", Modifier.size(30.dp))
                    }
                    // The content description reads the step from Settings.seekStepSeconds, while
                    // the actual jump is whatever Player.rewind and Player.forward do.
                    SeekButton(Icons.Rounded.FastRewind, "快退 ${Settings.seekStepSeconds} 秒") {
                        Player.rewind()
                    }
                    // This is the same toggle as the live branch, and the icon reflects
                    // Player.isPlaying at composition time.
                    FilledIconButton({ Player.toggle() }, Modifier.size(72.dp)) {
                        Icon(if (Player.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "播放/暂停", Modifier.size(36.dp))
                    }
                    SeekButton(Icons.Rounded.FastForward, "快进 ${Settings.seekStepSeconds} 秒") {
                        Player.forward()
                    }
                    IconButton({ Player.next() }, Modifier.size(52.dp)) {
                        Icon(Icons.Rounded.SkipNext, "下一章", Modifier.size(30.dp))
                    }
                }
            }
            // 底部操作各占一格，直播时只有音量和定时。
            Row(
                Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each present cell has weight 1, so in live mode the two remaining buttons each
                // take half the row, and otherwise four buttons take a quarter each.
                if (!Player.isLive) {
                    Box(Modifier.weight(1f), Alignment.Center) { SpeedButton() }
                }
                Box(Modifier.weight(1f), Alignment.Center) { VolumeButton() }
                if (!Player.isLive) {
                    Box(Modifier.weight(1f), Alignment.Center) { SkipButton() }
                }
                Box(Modifier.weight(1f), Alignment.Center) { SleepButton() }
            }
        }
    }
}

// 图标按钮，快退/快进共用。
@Composable
private fun SeekButton(icon: ImageVector, desc: String, onClick: () -> Unit) {
    // The 52dp button with a 30dp icon matches the previous and next chapter buttons, so the
    // transport row has consistent sizes.
    IconButton(onClick, Modifier.size(52.dp)) {
        Icon(icon, desc, Modifier.size(30.dp))
    }
}

@Composable
private fun ToolButton(icon: ImageVector, text: String, onClick: () -> Unit) {
    // The icon gets a null content description because the text beside it already labels the
    // button.
    TextButton(onClick, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)) {
        // 文字只占一行，放不下就用省略号截断。
        Icon(icon, null, Modifier.size(18.dp))
        Text(
            text, Modifier.padding(start = 5.dp), fontSize = 13.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Zero or below shows the muted icon, and up to just under half shows the low icon; for example,
 * 0.45 shows VolumeDown while 0.5 shows VolumeUp.
 */
private fun volumeIcon(volume: Float): ImageVector = when {
    volume <= 0f -> Icons.AutoMirrored.Rounded.VolumeOff
    volume < 0.5f -> Icons.AutoMirrored.Rounded.VolumeDown
    else -> Icons.AutoMirrored.Rounded.VolumeUp
}

// 音量按 5% 一档调，按钮和滑块都取整到 1/20。
@Composable
private fun VolumeButton() {
    var show by remember { mutableStateOf(false) }
    // Volume 0.349 rounds to 35, and at exactly 100 the button shows the plain word instead of a
    // percentage.
    val percent = (Player.volume * 100).roundToInt()
    ToolButton(volumeIcon(Player.volume), if (percent == 100) "音量" else "$percent%") { show = true }
    // Returning early keeps the dialog and its local set function out of composition while hidden.
    if (!show) return
    // Every change is clamped to 0..1, then snapped to the nearest 1/20. For example, a slider
    // value of 0.37 gives 7.4, rounded to 7, giving 0.35; pressing minus at 0.03 gives -0.02,
    // clamped to 0.
    fun set(v: Float) { Player.changeVolume((v.coerceIn(0f, 1f) * 20).roundToInt() / 20f) }
    AlertDialog(
        onDismissRequest = { show = false },
        title = { Text("音量") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The minus and plus buttons turn off at the ends of the range, although set
                    // would clamp anyway.
                    FilledTonalIconButton({ set(Player.volume - 0.05f) }, enabled = Player.volume > 0f) {
                        Icon(Icons.Rounded.Remove, "减小")
                    }
                    Text("$percent%", style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center, modifier = Modifier.width(120.dp))
                    FilledTonalIconButton({ set(Player.volume + 0.05f) }, enabled = Player.volume < 1f) {
                        Icon(Icons.Rounded.Add, "增大")
                    }
                }
                // The slider shows Player.volume but routes each move through set, so it moves in
                // 5% steps.
                Slider(Player.volume, { set(it) }, Modifier.padding(top = 8.dp),
                    valueRange = 0f..1f)
                Text(
                    "只对这本书生效，每本书会记住自己的音量。" +
                        "这里是在手机音量的基础上再调小，手机的音量键照常使用。",
                    Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = { TextButton({ show = false }) {
            // Confirming only closes the dialog, because every change was already applied through
            // Player.changeVolume.
            Text("确定")
        } },
        dismissButton = {
            if (percent != 100) {
                // The reset shortcut appears only when the rounded percent is not 100, and it sets
                // the volume to exactly 1.
                TextButton({ set(1f) }) {
                    Text("恢复 100%")
                }
            }
        },
    )
}

@Composable
private fun SpeedButton() {
    // The button label shows speedLabel only when the speed is exactly 1f, so 1.05 reads "1.05x"
    // while 1.0 reads as the plain title.
    var show by remember { mutableStateOf(false) }
    ToolButton(Icons.Rounded.Speed,
        if (Player.speed == 1f) "倍速" else speedLabel(Player.speed)) { show = true }
    // Each change goes straight to Player.changeSpeed, and the dialog reads Player.speed again on
    // the next composition.
    if (show) SpeedDialog("倍速", Player.speed, { Player.changeSpeed(it) }) { show = false }
}

// 步长 0.05，按钮、滑块和档位都走同一个 snap。
@Composable
fun SpeedDialog(title: String, speed: Float, onChange: (Float) -> Unit, onDismiss: () -> Unit) {
    // The dialog keeps no state of its own: it displays the speed passed in and reports snapped
    // values through onChange, so the caller must pass the updated speed back for the display to
    // move.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Snapping after the step keeps values on the 0.05 grid and inside the range;
                    // from 0.52, minus gives 0.47, snapped to 0.45, then clamped to 0.5.
                    FilledTonalIconButton({ onChange(snapSpeed(speed - 0.05f)) },
                        enabled = speed > 0.5f) {
                        Icon(Icons.Rounded.Remove, "减慢")
                    }
                    Text(speedLabel(speed), style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                        modifier = Modifier.width(120.dp))
                    // Plus is disabled only at 3 or above, and snapSpeed clamps anything over 3
                    // back down.
                    FilledTonalIconButton({ onChange(snapSpeed(speed + 0.05f)) },
                        enabled = speed < 3f) {
                        Icon(Icons.Rounded.Add, "加快")
                    }
                }
                // The slider's range matches snapSpeed's clamp, and each move is snapped, so the
                // thumb moves in 0.05 steps.
                Slider(speed, { onChange(snapSpeed(it)) }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    valueRange = 0.5f..3f)
                // 常用档位，点了直接设成该倍速。
                Row(Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween) {
                    // Each preset is already a multiple of 0.05, so snapSpeed returns it
                    // unchanged. The exact float comparison below then highlights the preset that
                    // was tapped.
                    listOf(0.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                        Text(
                            speedLabel(value),
                            Modifier.clickable { onChange(snapSpeed(value)) }
                                .padding(horizontal = 6.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = if (value == speed) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                    }
                }
            }
        },
        confirmButton = { TextButton(onDismiss) {
            Text("确定")
        } },
    )
}

// 片头、片尾合成一个按钮，点开在弹窗里改。
// 以 book 和弹窗开关为 key，弹窗关掉后按钮文字重新计算。
@Composable
private fun SkipButton() {
    // With no book loaded, nothing is drawn, and the book settings dialog cannot open.
    val book = Player.book ?: return
    var show by remember { mutableStateOf(false) }
    // With skipIntro 30 and skipOutro 0, the label reads "30/0", and it falls back to the generic
    // text only when both are 0 or less.
    val label = remember(book, show) {
        if (book.skipIntro > 0 || book.skipOutro > 0)
            "${book.skipIntro}/${book.skipOutro}" else "片头尾"
    }
    ToolButton(Icons.Rounded.ContentCut, label) { show = true }
    // The dialog edits the book itself, and closing it changes show, which recomputes the
    // remembered label above.
    if (show) BookSettingsDialog(book) { show = false }
}

// 定时按钮：定时开着时显示剩余状态，否则显示触发方式。
@Composable
private fun SleepButton() {
    var show by remember { mutableStateOf(false) }
    // An active sleep mode shows Player.sleepText. Otherwise, Settings.sleepTrigger values 1 and 2
    // pick a trigger-specific label, and any other value shows the generic one.
    val label = when {
        Player.sleepMode != SleepMode.Off -> Player.sleepText
        Settings.sleepTrigger == 1 -> "播放定时"
        Settings.sleepTrigger == 2 -> "锁屏定时"
        else -> "定时"
    }
    ToolButton(Icons.Rounded.Bedtime, label) { show = true }
    // SleepSheet gets only a close callback, so any timer it sets is read back through
    // Player.sleepMode on the next composition.
    if (show) SleepSheet { show = false }
}
