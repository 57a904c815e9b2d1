package com.wang.ssts.player

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import androidx.core.graphics.drawable.toBitmap
import coil.imageLoader
import coil.request.ImageRequest
import com.wang.ssts.MainActivity
import com.wang.ssts.R
import com.wang.ssts.SstsApp
import com.wang.ssts.core.TextUtil

/**
 * 桌面播放器小部件（默认款）；方形、宽屏两款继承它，只是布局不同。
 * 显示封面、书名、集名、进度与时间；上一集、后退、播放/暂停、前进、下一集交给 Player，点其他地方打开 App。
 */
open class PlayerWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        draw(context, appWidgetManager, javaClass, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_PREV -> Player.previous()
            ACTION_REWIND -> Player.rewind()
            ACTION_TOGGLE -> Player.toggle()
            ACTION_FORWARD -> Player.forward()
            ACTION_NEXT -> Player.next()
            else -> {
                super.onReceive(context, intent)
                return
            }
        }
        refreshProgress(context)
    }

    companion object {
        private const val ACTION_PREV = "com.wang.ssts.widget.PREV"
        private const val ACTION_REWIND = "com.wang.ssts.widget.REWIND"
        private const val ACTION_TOGGLE = "com.wang.ssts.widget.TOGGLE"
        private const val ACTION_FORWARD = "com.wang.ssts.widget.FORWARD"
        private const val ACTION_NEXT = "com.wang.ssts.widget.NEXT"

        /** 三款小部件各自的布局 */
        private val layouts = mapOf(
            PlayerWidget::class.java to R.layout.widget_player,
            PlayerWidgetSquare::class.java to R.layout.widget_player_square,
            PlayerWidgetWide::class.java to R.layout.widget_player_wide,
        )

        /** 已载入（或正在载入）的封面地址，以及载好的图 */
        private var coverUrl: String? = null
        private var cover: Bitmap? = null

        /** 重画桌面上所有已放置的播放器小部件 */
        fun refreshProgress(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            layouts.keys.forEach { kind ->
                val ids = manager.getAppWidgetIds(ComponentName(context, kind))
                if (ids.isNotEmpty()) draw(context, manager, kind, ids)
            }
        }

        private fun draw(context: Context, manager: AppWidgetManager, kind: Class<*>, ids: IntArray) {
            val views = RemoteViews(context.packageName, layouts[kind] ?: R.layout.widget_player)
            val record = Player.book
            if (record == null) {
                views.setViewVisibility(R.id.widget_text, View.VISIBLE)
                views.setTextViewText(R.id.widget_text, "还没有在听的书")
            } else {
                views.setViewVisibility(R.id.widget_text, View.GONE)
            }
            views.setTextViewText(R.id.widget_title, record?.title.orEmpty())
            views.setTextViewText(R.id.widget_subtitle, if (record == null) "" else Player.episodeTitle)

            val position = Player.positionMs
            val duration = Player.durationMs
            views.setProgressBar(
                R.id.widget_progress, 1000,
                if (duration > 0) (position * 1000 / duration).toInt().coerceIn(0, 1000) else 0, false,
            )
            views.setTextViewText(
                R.id.widget_time,
                when {
                    record == null -> ""
                    Player.isLive -> "直播"
                    duration > 0 -> "${TextUtil.formatTime(position)} / ${TextUtil.formatTime(duration)}"
                    else -> TextUtil.formatTime(position)
                },
            )
            views.setImageViewResource(
                R.id.widget_toggle,
                if (Player.isPlaying) R.drawable.ic_widget_pause else R.drawable.ic_widget_play,
            )

            // 封面：载好了就用，换了书就重新载，载好后再画一遍
            val url = record?.coverUrl.orEmpty()
            if (url != coverUrl) {
                coverUrl = url
                cover = null
                if (record != null && url.isNotEmpty()) {
                    val request = ImageRequest.Builder(context)
                        .data(url)
                        .addHeader(SstsApp.COVER_SOURCE_HEADER, record.sourceId)
                        .size(256)
                        // RemoteViews 只能带普通位图
                        .allowHardware(false)
                        .target(onSuccess = { drawable ->
                            if (coverUrl == url) {
                                cover = drawable.toBitmap()
                                refreshProgress(context)
                            }
                        })
                        .build()
                    context.imageLoader.enqueue(request)
                }
            }
            val bitmap = cover
            if (bitmap != null) views.setImageViewBitmap(R.id.widget_cover, bitmap)
            else views.setImageViewResource(R.id.widget_cover, R.drawable.widget_cover_bg)

            views.setOnClickPendingIntent(R.id.widget_prev, action(context, kind, ACTION_PREV))
            views.setOnClickPendingIntent(R.id.widget_rewind, action(context, kind, ACTION_REWIND))
            views.setOnClickPendingIntent(R.id.widget_toggle, action(context, kind, ACTION_TOGGLE))
            views.setOnClickPendingIntent(R.id.widget_forward, action(context, kind, ACTION_FORWARD))
            views.setOnClickPendingIntent(R.id.widget_next, action(context, kind, ACTION_NEXT))
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            manager.updateAppWidget(ids, views)
        }

        private fun action(context: Context, kind: Class<*>, action: String): PendingIntent =
            PendingIntent.getBroadcast(
                context, 0, Intent(context, kind).setAction(action),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
    }
}
