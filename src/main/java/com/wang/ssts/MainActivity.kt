/*
 * Hosts the Compose UI and tints the system bar icons to match the resolved theme. On a cold start
 * with the setting on, it waits for playback to be ready and resumes the last-played item. It asks
 * for notification permission on Android 13+, and holds a media controller connected to
 * PlaybackService between onStart and onStop.
 */
package com.wang.ssts

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.wang.ssts.core.Library
import com.wang.ssts.core.Settings
import com.wang.ssts.player.PlaybackService
import com.wang.ssts.player.Player
import com.wang.ssts.plugin.Plugins
import com.wang.ssts.ui.AppRoot
import com.wang.ssts.ui.SstsTheme
import com.wang.ssts.ui.isDarkTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Set in onStart and released and cleared in onStop, so it is non-null only while the activity
     * is started.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    private val askNotification =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* nothing to do */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SstsTheme {
                // tie the status/nav bar icon colour to the resolved dark mode
                val dark = isDarkTheme()
                // Runs again whenever the resolved dark mode changes, so the transparent bars
                // always get icon colours that contrast with the theme.
                LaunchedEffect(dark) {
                    val bar = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                              else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
                }
                AppRoot()
            }
        }
        // 开屏自动播放：仅冷启动（非配置变更重建），且设置里开启时，播放“上次听到的内容”。
        if (savedInstanceState == null && Settings.autoPlayOnLaunch) {
            lifecycleScope.launch {
                // 等插件载入、上次内容预加载完成（上限 8 秒兜底）
                var waited = 0
                // Polls every 100 ms for up to 8000 ms, stopping once plugins are loaded and
                // either a book is prepared or there is nothing to resume. For example, if plugins
                // finish at 1.2 s and there is no last-played item, the loop ends after 12 polls.
                while (waited < 8000 && !(Plugins.loaded && (Player.book != null || Library.lastPlaying == null))) { delay(100); waited += 100 }
                // Playback started elsewhere during the wait is left untouched.
                if (Player.isPlaying) return@launch
                // Prepares the item here only if it was not already prepared by the time the wait
                // ended.
                if (Player.book == null) Library.lastPlaying?.let { Player.prepare(it) }
                if (Player.book != null) Player.play()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The result is ignored; playback runs whether or not notifications are allowed.
            askNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // bind to the playback service while visible
    override fun onStart() {
        super.onStart()
        controllerFuture = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java))).buildAsync()
    }

    override fun onStop() {
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
        super.onStop()
    }
}
