/*
 * Builds the playback part of the settings screen from shared row composables. Each control reads
 * one field of Settings, and on change it writes the new value back and calls Settings.save(). The
 * keepPlaying switch and the channel choice also call Player.applyKeepPlaying() after saving. The
 * default speed row opens SpeedDialog through a flag held locally with remember.
 */
package com.wang.ssts.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wang.ssts.core.Settings
import com.wang.ssts.player.Player

@Composable
internal fun PlaybackSettings() {
    SwitchRow(
        title = "自动播放下一集",
        checked = Settings.autoPlayNext,
        onChange = { Settings.autoPlayNext = it; Settings.save() },
    )
    SwitchRow(
        title = "打开应用后自动播放",
        subtitle = "一打开就接着上次听的书继续播",
        checked = Settings.autoPlayOnLaunch,
        onChange = { Settings.autoPlayOnLaunch = it; Settings.save() },
    )
    SwitchRow(
        title = "不被其他应用打断",
        subtitle = "别的应用出声时接着播，声音会叠在一起；来电和通话时仍会暂停",
        checked = Settings.keepPlaying,
        onChange = {
            Settings.keepPlaying = it
            Settings.save()
            Player.applyKeepPlaying()
        },
    )
    // The subtitle is picked from the current speechChannel value, so it flips with the choice;
    // false is labelled as music and true as voice.
    ChoiceRow(
        "播放通道",
        if (Settings.speechChannel) "通知音、导航播报响起时暂停，响完接着播"
        else "通知音、导航播报响起时压低音量接着播",
        Settings.speechChannel,
        listOf(false, true),
        label = { if (it) "人声" else "音乐" },
    ) { Settings.speechChannel = it; Settings.save(); Player.applyKeepPlaying() }

    // This flag lives only in composition state, not in Settings, so an open dialog is not
    // restored once this section leaves composition.
    var speedDlg by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable { speedDlg = true }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(
            "默认倍速",
            "每本书会记住自己的倍速",
            modifier = Modifier.weight(1f).padding(end = 12.dp),
        )
        Text(speedLabel(Settings.defaultSpeed), color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyLarge)
    }
    // Picking a speed stores and saves it through the third argument, while the trailing lambda is
    // the only place speedDlg is set back to false.
    if (speedDlg) {
        SpeedDialog(
            "默认倍速",
            Settings.defaultSpeed,
            { Settings.defaultSpeed = it; Settings.save() },
        ) { speedDlg = false }
    }

    ChoiceRow("快进 / 快退", null, Settings.seekStepSeconds, listOf(5, 10, 15, 30, 60),
        label = { "$it 秒" }) { Settings.seekStepSeconds = it; Settings.save() }
    // A choice of 0 is shown as the off label instead of a seconds count.
    ChoiceRow("暂停后回退",
        "暂停一会儿再接着听时，往回退一点",
        Settings.resumeRewindSeconds, listOf(0, 5, 10, 15),
        label = { if (it == 0) "关闭" else "$it 秒" }) {
        Settings.resumeRewindSeconds = it; Settings.save()
    }
}
