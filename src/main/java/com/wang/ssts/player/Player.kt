package com.wang.ssts.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player as Media3Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.wang.ssts.core.AppLog
import com.wang.ssts.core.BookRecord
import com.wang.ssts.core.Downloads
import com.wang.ssts.core.Episode
import com.wang.ssts.core.Http
import com.wang.ssts.core.Library
import com.wang.ssts.core.ListenStats
import com.wang.ssts.core.Settings
import com.wang.ssts.core.TextUtil
import com.wang.ssts.core.Toasts
import com.wang.ssts.core.mainHandler
import com.wang.ssts.plugin.JsSource
import com.wang.ssts.plugin.Plugins
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 播放控制：维护当前书、章节列表与播放状态，驱动 ExoPlayer，并在加载时向插件解析音频地址。
 */
object Player {

    private const val SCHEME = "ssts"
    /**
     * Message of the ResolveException thrown once an HLS address is found. onFailed compares
     * resolveMessage against it and re-prepares instead of reporting an error; the retry policy
     * skips it like any resolve failure.
     */
    private const val HLS_SWITCH = "\u0000hls"
    /**
     * Pseudo-header a plugin may return with the value "hls" to mark a stream as HLS; resolve
     * strips it before any request is made.
     */
    private const val MEDIA_TYPE_HEADER = "X-Media-Type"

    /** 暂停超过这么久，恢复播放时往回倒一点 */
    private const val MIN_PAUSE_FOR_REWIND_MS = 10_000L

    /**
     * One slot per media item, keyed by its token. episodeIndex is mutable because syncEpisodes
     * renumbers the current episode, and the fields are volatile because resolveSpec reads slots
     * on the loader thread while the main thread updates them.
     */
    internal class Slot(
        val token: String,
        val record: BookRecord,
        val episode: Episode,
        @Volatile var episodeIndex: Int,
        val source: JsSource,
        val sourceName: String,
    ) {
        /**
         * Filled by resolve under synchronized(slot); failure stays set, so a later open repeats
         * the same message without calling the plugin again.
         */
        @Volatile var url: String? = null
        @Volatile var headers: Map<String, String> = emptyMap()
        @Volatile var failure: String? = null
    }

    /** 可选倍速 */
    val speedOptions = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f)

    /** 正在播放 / 即将播放的音频槽，key = token（= MediaItem.mediaId = uri 末段） */
    internal val slots = ConcurrentHashMap<String, Slot>()

    /** HLS 流的请求头，按主机名登记，分片请求时补上；key 为 host */
    internal val hlsHeaders = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * Only newItem increments this, so tokens are unique for the process: the first item is "t1",
     * the next "t2".
     */
    private var tokenSeq = 0

    /**
     * Set once in init; methods that can run before init check ::exo.isInitialized.
     */
    lateinit var exo: ExoPlayer
        private set

    /** 媒体会话用的播放器 */
    val sessionPlayer: Media3Player by lazy {
        // Session commands go through this object's own play/pause/next/previous, so user intent,
        // timers and episode numbering stay consistent; all other calls forward to exo.
        object : ForwardingPlayer(exo) {
            override fun play() = Player.play()
            override fun pause() = Player.pause()
            override fun seekToNext() = Player.next()
            override fun seekToPrevious() = Player.previous()
        }
    }
    internal lateinit var app: Context
    private val scope = MainScope()

    // ---- 可观察状态 ----
    var book by mutableStateOf<BookRecord?>(null); private set
    /**
     * index is -1 only when prepare saw an empty list; currentEpisode is null for any out-of-range
     * index.
     */
    var episodes by mutableStateOf<List<Episode>>(emptyList()); private set
    var index by mutableIntStateOf(-1); private set
    val currentEpisode: Episode? get() = episodes.getOrNull(index)
    val isLive: Boolean get() = currentEpisode?.live == true
    /**
     * A live episode shows the book title; otherwise the episode title, falling back to the title
     * saved in the record when no episode list is loaded.
     */
    val episodeTitle: String
        get() = if (isLive) book?.title.orEmpty()
        else currentEpisode?.title ?: book?.episodeTitle.orEmpty()

    /** 用户意图：true=想播，false=想停（可能因音频焦点失去被迫停下） */
    var isPlaying by mutableStateOf(false); internal set

    /** 想播且没有被打断 */
    val audible: Boolean get() = isPlaying && !interrupted
    /** 被打断：想播却停下了 */
    var interrupted by mutableStateOf(false); internal set
    /**
     * Mirrors STATE_BUFFERING from the listener, but is also set by hand while chapters load or a
     * live stream reconnects.
     */
    var isLoading by mutableStateOf(false); internal set
    var positionMs by mutableLongStateOf(0L); internal set
    var durationMs by mutableLongStateOf(0L); internal set
    var speed by mutableFloatStateOf(1f); private set
    var volume by mutableFloatStateOf(1f); private set
    var error by mutableStateOf<String?>(null); internal set

    var sleepMode by mutableStateOf(SleepMode.Off); private set
    var sleepText by mutableStateOf(""); private set
    /**
     * Wall-clock deadline in ms for SleepMode.Minutes; tick compares it with the current time.
     */
    private var sleepAt = 0L

    /** 播放失败的重试计数（换集、直播重新播起来时清零） */
    internal var failCount = 0

    /** 「播完 N 集」定时本轮还剩几集 */
    private var sleepEpisodesLeft = 0
    /**
     * loadJob loads chapters for resume; liveJob starts or reconnects a live stream. start and
     * pause cancel both, so a stale load cannot restart audio after the user paused.
     */
    private var loadJob: Job? = null
    private var liveJob: Job? = null
    /**
     * Throttles tick's saves to at most one every 5 seconds.
     */
    private var lastSave = 0L
    /**
     * Set when the sleep timer stopped playback at an episode end; play then moves on to the next
     * episode instead of replaying the ending.
     */
    internal var pausedAtEnd = false
    /**
     * Time of the last pause; play rewinds only if at least MIN_PAUSE_FOR_REWIND_MS has passed
     * since.
     */
    internal var pausedAt = 0L
    /** 因来电暂停，通话结束后自动恢复 */
    private var pausedForCall = false

    /** 播放器是否已载入当前集（未载入时 play 需重新开始） */
    internal var opened = false
    /**
     * Position kept while the player is unloaded; play rewinds it and passes it to start.
     */
    private var pendingSeekMs = 0L

    /**
     * isPlaying as of the previous tick, used to catch the false-to-true edge for the
     * start-of-playback timer trigger.
     */
    private var wasPlaying = false

    /**
     * Calling this more than once does nothing: the isInitialized guard returns on every later
     * call.
     */
    fun init(context: Context) {
        if (::exo.isInitialized) return
        app = context.applicationContext
        speed = Settings.defaultSpeed

        // 定时刷新进度、检查定时与来电
        MainScope().launch {
            // The loop runs on its own MainScope and is never cancelled, so tick always runs on
            // the main thread, once a second.
            while (true) {
                tick()
                delay(1000)
            }
        }

        // 锁屏时按设置自动开始定时
        val screenReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Only trigger 2 acts: screen off starts the plan while playing with no timer
                // running; unlocking (USER_PRESENT) cancels it.
                if (intent.action == Intent.ACTION_SCREEN_OFF && Settings.sleepTrigger == 2 &&
                    isPlaying && sleepMode == SleepMode.Off
                ) startSleepPlan(true)
                else if (intent.action == Intent.ACTION_USER_PRESENT && Settings.sleepTrigger == 2) cancelSleep()
            }
        }
        app.registerReceiver(screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        })
        // OkHttp serves network requests, DefaultDataSource handles local file and content URIs,
        // and ResolvingDataSource rewrites every DataSpec through resolveSpec before it opens.
        // That is why the blocking plugin call happens on the loader thread.
        val okDataSource = OkHttpDataSource.Factory(Http.client)
        val defaultDataSource = DefaultDataSource.Factory(app, okDataSource)
        val dataSourceFactory = ResolvingDataSource.Factory(defaultDataSource) { spec -> resolveSpec(spec) }

        // C.TIME_UNSET means "do not retry": resolve failures, including the HLS switch, go
        // straight to onPlayerError, while other load errors keep the default retries.
        val mediaSources = DefaultMediaSourceFactory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy() {
                // 解析失败（含切换 HLS）不重试，直接交给 onFailed
                override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long =
                    if (resolveMessage(loadErrorInfo.exception) != null) C.TIME_UNSET
                    else super.getRetryDelayMsFor(loadErrorInfo)
            })

        // The second argument turns on the player's own audio-focus handling only when keepPlaying
        // is off.
        exo = ExoPlayer.Builder(app)
            .setMediaSourceFactory(mediaSources)
            // 保持播放开启时不让播放器处理音频焦点，来电由 watchCalls 处理
            .setAudioAttributes(audioAttributes(), !Settings.keepPlaying)
            .setHandleAudioBecomingNoisy(true)
            // 联网播放时保持 CPU 与 Wi-Fi 唤醒
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        exo.addListener(object : Media3Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                isLoading = playbackState == Media3Player.STATE_BUFFERING
                if (playbackState == Media3Player.STATE_ENDED) onEnded()
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                // Counts as interrupted only when the user wants playback and the player is READY
                // but silent, as after audio-focus loss. Buffering and ended states are left out,
                // so a slow network is not shown as an interruption.
                interrupted = isPlaying && !playing && exo.playbackState == Media3Player.STATE_READY
                // A live stream that plays again clears failCount, so only drops in a row count.
                if (playing && isLive) failCount = 0
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // setMediaItem and item removals also fire transitions; only automatic advance and
                // seeks between items count as moving to another episode.
                if (reason != Media3Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                    reason != Media3Player.MEDIA_ITEM_TRANSITION_REASON_SEEK
                ) return
                val slot = slots[mediaItem?.mediaId.orEmpty()] ?: return
                // start already set index for the item it loaded, so only a real advance to the
                // queued episode reaches onAdvanced.
                if (slot.episodeIndex != index) onAdvanced(slot)
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // 「本集结束后暂停」到点
                if (!playWhenReady && reason == Media3Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                    // Fires when setPauseAtEndOfMediaItems, set by updatePauseAtEnd, stops
                    // playback at the end of an item.
                    pausedAtEnd = true
                    cancelSleep()
                    pause()
                    Toasts.show("定时结束，已暂停")
                }
            }

            override fun onPlayerError(error: PlaybackException) = onFailed(error)
        })

        // 恢复上次的播放记录
        scope.launch {
            restoreLastPlayback()
        }
    }

    /**
     * applyKeepPlaying rebuilds these attributes, so a change to the speech setting takes effect
     * then.
     */
    private fun audioAttributes(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(
            if (Settings.speechChannel) C.AUDIO_CONTENT_TYPE_SPEECH else C.AUDIO_CONTENT_TYPE_MUSIC,
        )
        .build()

    /** 判断播放错误是否为插件解析阶段抛出；返回可展示的错误文案或 null */
    internal fun resolveMessage(e: Throwable?): String? {
        // The ResolveException from resolveSpec may reach the listener nested as a cause, so the
        // whole cause chain is walked.
        var cur = e
        while (cur != null) {
            // The HLS_SWITCH message comes back unchanged, which lets onFailed compare it.
            if (cur is ResolveException) return cur.message ?: "解析音频地址失败"
            cur = cur.cause
        }
        return null
    }

    /** 把 ssts:// 音频槽替换成真实地址；解析失败抛异常 */
    private fun resolveSpec(spec: DataSpec): DataSpec {
        val uri = spec.uri
        if (uri.scheme != SCHEME) {
            // 其他请求（如 HLS 分片）按主机名补上登记过的请求头
            val headers = hlsHeaders[uri.host.orEmpty()] ?: return spec
            return spec.withAdditionalHeaders(headers)
        }
        val token = uri.lastPathSegment.orEmpty()
        // start clears slots and queueNext and onAdvanced prune them, so an item from an older
        // playlist finds no slot here.
        val slot = slots[token]
            ?: throw ResolveException("这一集的播放信息已经失效，请重新点播放")
        // The loader may open the same URI several times (retries, seeks); the lock makes the
        // plugin run at most once per slot, and later opens reuse url.
        synchronized(slot) {
            // 音频地址只解析一次；失败后记住原因，之后直接报同样的错
            slot.failure?.let { throw ResolveException(it) }
            if (slot.url == null) {
                try {
                    resolve(slot)
                } catch (e: ResolveException) {
                    // For HLS this stores the switch marker too; the item is then replaced by a
                    // direct m3u8 URI, so it is not opened through this scheme again.
                    slot.failure = e.message
                    throw e
                }
            }
            // Only the URI and headers change; the position and length from the original spec are
            // kept, so seeks inside the item still work.
            return spec.buildUpon()
                .setUri(Uri.parse(slot.url))
                .setHttpRequestHeaders(slot.headers)
                .build()
        }
    }

    /** 同步调插件取音频地址（媒体线程调用，阻塞不影响界面） */
    private fun resolve(slot: Slot) {
        // 已下载的优先，免掉一次插件解析
        Downloads.uriFor(slot.record.sourceId, slot.record.bookUrl, slot.episode.url)?.let { local ->
            AppLog.i("[${slot.sourceName}] ${slot.episode.title} → 已下载的文件")
            // A downloaded file needs no headers and skips the availability check, because url is
            // set before checkAvailable would run.
            slot.headers = emptyMap()
            slot.url = local
            return
        }
        val (url, headers) = try {
            // Blocks the loader thread until the plugin returns the address and its headers.
            slot.source.audio(slot.episode.url)
        } catch (e: InterruptedException) {
            // 加载线程被中断（加载已取消），不当作插件错误
            throw InterruptedIOException()
        } catch (t: Throwable) {
            // An interrupted load becomes InterruptedIOException, which is not a ResolveException,
            // so it is neither shown as a plugin error nor stored as the slot's failure.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
            AppLog.e("解析音频失败 ${slot.episode.url}", t)
            throw ResolveException(t.message ?: "解析音频地址失败")
        }
        val isHls = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true) ||
            headers.any { (key, value) ->
                key.equals(MEDIA_TYPE_HEADER, ignoreCase = true) && value == "hls"
            }
        // The copy drops the pseudo-header; a default User-Agent is added only when no key matches
        // "User-Agent" ignoring case.
        val finalHeaders = LinkedHashMap(headers.filterKeys { !it.equals(MEDIA_TYPE_HEADER, ignoreCase = true) })
        if (finalHeaders.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
            finalHeaders["User-Agent"] = Http.userAgent(false)
        }
        AppLog.i("[${slot.sourceName}] ${slot.episode.title} → $url")
        // Runs before url is stored, so a rejected address leaves url null and the thrown message
        // becomes the slot's failure.
        checkAvailable(url, finalHeaders)
        slot.headers = finalHeaders
        slot.url = url
        // The ssts item was built without an HLS MIME type, so this load is aborted and
        // switchToHls is posted to the main thread, where the player is used.
        if (isHls) {
            // m3u8 的分片请求需要同一套请求头：按主机名登记后回到主线程改成 HLS 播放项，
            // 这里抛出特殊错误中止当前加载
            val host = Uri.parse(url).host
            // Segment requests use plain http(s) URIs with no token, so headers are registered by
            // host for resolveSpec to add.
            if (host != null) hlsHeaders[host] = finalHeaders
            mainHandler.post { switchToHls(slot) }
            throw ResolveException(HLS_SWITCH)
        }
    }

    /**
     * 预检音频地址：只请求前两个字节，404/410 与 401/403 视为不可用并报错；
     * 其余情况（连不上 / 超时 / 其他状态码）一律放行。
     */
    private fun checkAvailable(url: String, headers: Map<String, String>) {
        // Local file and content addresses are not checked.
        if (!url.startsWith("http", ignoreCase = true)) return
        val code = try {
            // Asks for only two bytes. Plugin headers are applied afterwards, so a plugin header
            // with the same name replaces Range.
            val request = Request.Builder().url(url).header("Range", "bytes=0-1")
                .also { b -> headers.forEach { (k, v) -> b.header(k, v) } }.build()
            val call = Http.client.newCall(request)
            // The 8-second call timeout bounds how long the loader thread blocks here.
            call.timeout().timeout(8, TimeUnit.SECONDS)
            call.execute().use { it.code }
        } catch (e: Exception) {
            // A network failure lets playback try anyway; only an interruption is passed on, as a
            // cancellation.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
            return
        }
        // Only 404/410 and 401/403 reject the address; a 206 or a 500, for example, returns and
        // playback proceeds.
        val message = when {
            code == 404 || code == 410 ->
                "音频文件已失效（服务器返回 $code），网站上这一集已经无法播放"
            code == 401 || code == 403 ->
                "音频服务器拒绝访问（$code），可能需要登录或该内容已下架"
            else -> return
        }
        throw ResolveException(message)
    }

    internal fun metadata(record: BookRecord, episode: Episode): MediaMetadata =
        MediaMetadata.Builder()
            .setTitle(episode.title)
            .setArtist(record.title)
            .setAlbumTitle(record.title)
            .setArtworkUri(
                record.coverUrl.takeIf {
                    it.startsWith("http") || it.startsWith("content://") || it.startsWith("file://")
                }?.let(Uri::parse),
            )
            .build()

    /**
     * The slot is registered before the item exists, so resolveSpec can find it. episodeIndex must
     * be valid for episodes, or the lookup throws.
     */
    private fun newItem(record: BookRecord, episodeIndex: Int, source: JsSource, sourceName: String): MediaItem {
        val token = "t${++tokenSeq}"
        val episode = episodes[episodeIndex]
        slots[token] = Slot(token, record, episode, episodeIndex, source, sourceName)
        return MediaItem.Builder()
            .setMediaId(token)
            .setUri("$SCHEME://episode/$token")
            .setMediaMetadata(metadata(record, episode))
            .build()
    }

    /** 在主线程把该音频槽的播放项换成 HLS 直链；分片请求的请求头按主机名由 hlsHeaders 补齐。 */
    private fun switchToHls(slot: Slot) {
        // Stale if start replaced the slots or the player was unloaded after the post; then
        // nothing changes.
        if (slots[slot.token] !== slot || !opened) return
        // 按 mediaId 找到该项的位置
        val itemIndex = (0 until exo.mediaItemCount)
            .firstOrNull { exo.getMediaItemAt(it).mediaId == slot.token } ?: return
        // Keeping the same mediaId keeps slot lookups in onMediaItemTransition working; the
        // explicit M3U8 MIME type makes the factory build an HLS source.
        val item = MediaItem.Builder()
            .setMediaId(slot.token)
            .setUri(slot.url)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .setMediaMetadata(metadata(slot.record, slot.episode))
            .build()
        // The current item resumes from positionMs; a queued item starts at 0.
        val startPosition = if (itemIndex == exo.currentMediaItemIndex) positionMs else 0L
        exo.replaceMediaItem(itemIndex, item)
        if (startPosition > 0) exo.seekTo(itemIndex, startPosition)
        // The aborted load left the player failed, so it has to be prepared again to load the new
        // item.
        exo.prepare()
    }

    /**
     * 把下一集追加进播放列表，实现自动切集。
     * 调用者保证 opened == true（mediaId/slots/episodes 都对得上）。
     */
    private fun queueNext() {
        // Example: while episode 4 of 10 plays and the item after it maps to episode 5, nothing
        // changes. After syncEpisodes renumbers the current episode to 6, that slot no longer
        // matches, so it is removed and episode 7 is appended.
        val record = book ?: return
        val curIndex = exo.currentMediaItemIndex
        val itemCount = exo.mediaItemCount
        val nextReady = itemCount > curIndex + 1 &&
            slots[exo.getMediaItemAt(curIndex + 1).mediaId]?.let { slot ->
                slot.episode == episodes.getOrNull(index + 1) && slot.episodeIndex == index + 1
            } == true
        // On the last episode, or with auto-play off, everything after the current item is removed
        // and nothing is appended.
        val allowAuto = Settings.autoPlayNext && index < episodes.size - 1
        if (nextReady && allowAuto) return

        if (itemCount > curIndex + 1) {
            // Slots are removed together with their items, so stale tokens cannot resolve.
            for (i in (curIndex + 1) until itemCount) slots.remove(exo.getMediaItemAt(i).mediaId)
            exo.removeMediaItems(curIndex + 1, exo.mediaItemCount)
        }

        if (allowAuto) {
            // Without the plugin nothing is queued, and playback stops at the end of the current
            // item.
            val entry = Plugins.find(record.sourceId) ?: return
            exo.addMediaItem(newItem(record, index + 1, entry.source, entry.name))
        }
    }

    /** 把「本集结束后暂停」同步给 media3 */
    private fun updatePauseAtEnd() {
        if (!::exo.isInitialized) return
        // Pause-at-end is armed only for the last counted episode. With N=3, it stays off until
        // two advances leave 1.
        exo.setPauseAtEndOfMediaItems(sleepMode == SleepMode.EndOfEpisode && sleepEpisodesLeft <= 1)
    }

    /** 只载入不播放 */
    fun prepare(record: BookRecord) {
        // Uses cached chapters only and leaves the player's playlist alone; opened=false makes the
        // next play() go through start at pendingSeekMs.
        val episodes = Library.loadEpisodes(record.sourceId, record.bookUrl).orEmpty()
        book = record
        this.episodes = episodes
        // findIndex cannot take an empty list, because coerceIn would get a maximum of -1 below
        // the minimum of 0.
        index = if (episodes.isEmpty()) -1 else findIndex(record, episodes)
        positionMs = record.positionMs
        durationMs = record.durationMs
        pendingSeekMs = record.positionMs
        if (record.speed > 0f) speed = record.speed
        volume = record.volume
        if (::exo.isInitialized) exo.volume = volume
        opened = false
    }

    /** 恢复上次的播放记录：与 SstsApp 的预载是同一件事，只载入不播放 */
    private fun restoreLastPlayback() {
        Library.lastPlaying?.let { prepare(it) }
    }

    /** 往回倒 Settings.resumeRewindSeconds 秒，不小于 0 */
    private fun rewound(ms: Long): Long =
        (ms - Settings.resumeRewindSeconds * 1000L).coerceAtLeast(0)

    /** 按 episodeUrl 找集号，找不到按记录的集号兜底 */
    internal fun findIndex(record: BookRecord, episodes: List<Episode>): Int {
        val byUrl = episodes.indexOfFirst { it.url == record.episodeUrl }
        if (byUrl >= 0) return byUrl
        // The list must not be empty. Example: a saved index of 12 with 10 episodes gives 9.
        return record.episodeIndex.coerceIn(0, episodes.size - 1)
    }

    /** 播放指定集 */
    fun play(record: BookRecord, list: List<Episode>, episodeIndex: Int, startMs: Long = 0) {
        if (list.isEmpty()) {
            Toasts.show("章节列表为空")
            return
        }
        // An out-of-range index is clamped, not rejected.
        val idx = episodeIndex.coerceIn(0, list.size - 1)
        // 有起点时先往回倒一点；设置了跳过片头时至少从片头之后开始
        val effectiveStart = if (startMs > 0) rewound(startMs) else 0L
        // With skipIntro 30 and startMs 0 playback starts at 30000; with startMs 120000 and a 5 s
        // rewind it starts at 115000.
        val skipped = maxOf(effectiveStart, record.skipIntro * 1000L)
        // A chosen episode gets its own retry; onFailed's retry calls start, which keeps the count.
        failCount = 0
        start(record, list, idx, skipped)
    }

    /**
     * Shared by play, next/previous, the unloaded play() path and onFailed's retry. It saves the
     * old episode's progress before book and index change, so that progress is written under the
     * old episode.
     */
    internal fun start(record: BookRecord, episodes: List<Episode>, idx: Int, startMs: Long) {
        val entry = Plugins.find(record.sourceId)
        if (entry == null) {
            Toasts.show("找不到这本书的来源插件，可能已被删除")
            return
        }
        loadJob?.cancel(); liveJob?.cancel()
        saveProgress()

        // The same record object keeps the current speed and volume; a different book restores its
        // own.
        if (book !== record) {
            book = record
            speed = if (record.speed > 0f) record.speed else Settings.defaultSpeed
            volume = record.volume
        }
        this.episodes = episodes
        index = idx
        Library.markPlayed(record)
        record.episodeCount = episodes.size
        Library.saveEpisodes(record.sourceId, record.bookUrl, episodes)

        error = null
        pausedAtEnd = false
        pendingSeekMs = 0
        positionMs = startMs
        durationMs = 0
        // Records the intent to play before anything loads; isLoading covers the wait.
        isPlaying = true
        isLoading = true

        if (!episodes[idx].isFree) {
            // 只提示，不拦截：能否播放由插件解析结果决定
            Toasts.show("这是付费章节，可能需要在插件页面登录后才能播放")
        }
        val episode = episodes[idx]
        // A live episode is recorded at position 0 and never queued; live playback runs in
        // liveJob.
        if (episode.live) {
            Library.updateProgress(record, idx, episode, 0, 0)
            startLive(record, episode, entry.source, entry.name)
            return
        }

        // Clearing slots first makes every token from the old playlist unresolvable.
        slots.clear()
        exo.setMediaItem(newItem(record, idx, entry.source, entry.name), startMs)
        // Set before queueNext, because queueNext needs the player's items to match slots and
        // episodes.
        opened = true
        queueNext()
        updatePauseAtEnd()
        exo.setPlaybackSpeed(speed)
        exo.volume = volume
        exo.prepare()
        exo.playWhenReady = true
        notifySource("playing")
    }

    /** 直播不切集、不续播；断流时由 onFailed / onEnded 重连 */
    private fun startLive(record: BookRecord, episode: Episode, source: JsSource, sourceName: String) {
        // The previous item is paused only if one is loaded; pause or a new start cancels liveJob.
        slots.clear()
        if (opened) exo.pause()
        liveJob = scope.launch { startLivePlayback(sourceName, record, episode, source) }
    }

    /** 直播断流重连，连续失败 5 次后放弃 */
    private fun reconnectLive(reason: String?) {
        val record = book ?: return
        // Post-increment: drops with counts 0 to 4 reconnect, and the sixth in a row gives up. It
        // also gives up once the user no longer wants playback. A live stream that plays again
        // resets the count.
        if (failCount++ >= 5 || !isPlaying) {
            isLoading = false
            isPlaying = false
            opened = false
            error = "直播连接失败：${reason ?: "请稍后再试"}"
            Toasts.show(error!!)
            notifySource("error")
            return
        }
        isLoading = true
        liveJob?.cancel()
        liveJob = scope.launch { reconnectLiveStream(record) }
    }

    /** 稍等片刻后用这本书的来源重新拉起当前直播集；再断由 onFailed / onEnded 回到 reconnectLive 计数 */
    private suspend fun reconnectLiveStream(record: BookRecord) {
        // Runs inside liveJob, so pause cancels the wait.
        delay(2000)
        val episode = currentEpisode
        val entry = Plugins.find(record.sourceId)
        // A missing plugin or episode goes back through reconnectLive and counts toward the limit.
        if (episode == null || entry == null) {
            reconnectLive("找不到这本书的来源插件")
            return
        }
        startLivePlayback(entry.name, record, episode, entry.source)
    }

    /** 切到下一集：原地修正记录与状态，并清掉已经播完的旧音频槽 */
    internal fun onAdvanced(slot: Slot) {
        index = slot.episodeIndex
        positionMs = 0
        durationMs = 0
        error = null
        failCount = 0

        if (sleepMode == SleepMode.EndOfEpisode) {
            // Example: N=2 set during episode 3. Advancing to episode 4 leaves 1, so
            // updatePauseAtEnd arms the stop after episode 4.
            sleepEpisodesLeft -= 1
            if (sleepEpisodesLeft <= 0) {
                cancelSleep()
                pause()
                Toasts.show("定时结束，已暂停")
            } else {
                sleepText = "还剩 $sleepEpisodesLeft 集"
            }
            updatePauseAtEnd()
        }

        // The next item was queued to start at 0, so the intro is skipped here, on arrival.
        val skipIntro = slot.record.skipIntro * 1000L
        if (skipIntro > 0) {
            exo.seekTo(skipIntro)
            positionMs = skipIntro
        }

        if (!slot.episode.isFree) {
            Toasts.show("这是付费章节，可能需要在插件页面登录后才能播放")
        }

        // Items before the current one are dropped with their slots, so the playlist holds at most
        // the current item and one queued item.
        val cur = exo.currentMediaItemIndex
        if (cur > 0) {
            for (i in 0 until cur) slots.remove(exo.getMediaItemAt(i).mediaId)
            exo.removeMediaItems(0, cur)
        }
        queueNext()
        // A forced save records the new episode at once.
        saveProgress(true)
    }

    /** 重新载入这本书的章节后接着播放 */
    fun resume(record: BookRecord) {
        loadJob?.cancel()
        loadJob = scope.launch { resumeLoad(record) }
    }

    /** 取章节（先用缓存，没有再向来源要），再从记录的那一集和进度接着播 */
    private suspend fun resumeLoad(record: BookRecord) {
        val source = Plugins.find(record.sourceId)?.source
        if (source == null) {
            isLoading = false
            Toasts.show("找不到这本书的来源插件，可能已被删除")
            return
        }
        isLoading = true
        // Cached chapters come first. Otherwise they are fetched on IO inside runInterruptible, so
        // cancelling loadJob interrupts the blocking plugin call.
        val list = Library.loadEpisodes(record.sourceId, record.bookUrl) ?: try {
            val detail = withContext(Dispatchers.IO) { runInterruptible { source.bookDetail(record.bookUrl, true, true) } }
            // 缓存里的章节按显示顺序存，倒序的书这里也倒过来
            if (record.reversed) detail.episodes.reversed() else detail.episodes
        } catch (e: CancellationException) {
            // Passed on so that a cancelled load is not reported as a failure.
            throw e
        } catch (t: Throwable) {
            AppLog.e("载入章节失败 ${record.bookUrl}", t)
            isLoading = false
            Toasts.show("载入章节失败：${t.message}")
            return
        }
        isLoading = false
        if (list.isEmpty()) {
            Toasts.show("章节列表为空")
            return
        }
        // play rewinds the saved position and applies skipIntro.
        play(record, list, findIndex(record, list), record.positionMs)
    }

    /** 把新的章节表交给正在播的书，按 url 把当前集重新定位。 */
    fun syncEpisodes(record: BookRecord, list: List<Episode>) {
        // Only the instance now playing is updated; for other records the call is ignored.
        if (book !== record) return
        val current = currentEpisode ?: return
        val at = list.indexOfFirst { it.url == current.url }
        // If the current episode is not in the new list, the old list and index stay as they were.
        if (at < 0) return
        episodes = list
        index = at
        if (!opened) return
        // The current slot gets the new number, so transition checks and queueNext's match use the
        // new numbering.
        slots[exo.currentMediaItem?.mediaId.orEmpty()]?.episodeIndex = at
        // 追加点按集号定位，集号已变，下一集槽不能信
        queueNext()
    }

    /**
     * Reached from STATE_ENDED and from tick's outro skip when no next item is queued.
     */
    internal fun onEnded() {
        if (!opened) return
        if (isLive) {
            reconnectLive("直播流中断了")
            return
        }
        saveProgress(true)
        if (sleepMode == SleepMode.EndOfEpisode) cancelSleep()
        // Ends playback intent for good; play() later restarts via STATE_ENDED or pausedAtEnd
        // handling.
        isPlaying = false
        exo.playWhenReady = false
        notifySource("stopped")
    }

    internal fun onFailed(e: PlaybackException) {
        val resolveError = resolveMessage(e)
        // Not a failure: preparing again loads the item that switchToHls replaced.
        if (resolveError == HLS_SWITCH) {
            exo.prepare()
            return
        }
        AppLog.e("播放出错", e)
        if (isLive) {
            reconnectLive(e.cause?.message ?: e.message)
            return
        }
        isLoading = false

        // A queued next episode whose address already failed to resolve.
        val nextFailed = slots.values.firstOrNull { it.episodeIndex == index + 1 && it.failure != null }
        // Example: duration 600000 and position 598500 is past 597000, so the resolve error
        // belongs to the next episode. index moves there, and both the message and a later resume
        // point to it.
        if (resolveError != null && nextFailed != null && exo.duration > 0 && exo.currentPosition >= exo.duration - 3000) {
            // 已经播到本集结尾才发现下一集不可播：跳到下一集
            index = nextFailed.episodeIndex
            positionMs = 0
            durationMs = 0
        } else if (resolveError == null) {
            // Only errors outside resolving take the player's position; resolve errors keep
            // positionMs.
            positionMs = exo.currentPosition.coerceAtLeast(0)
        }

        val record = book
        // One retry: failCount goes from 0 to 1 and start re-resolves through a new token. start
        // keeps the count, so a second failure is reported. Resolve errors are never retried,
        // since the stored message would only repeat.
        if (resolveError == null && failCount++ < 1 && record != null && currentEpisode != null) {
            // 音频加载失败时重新解析地址再试一次；failCount 限次，再失败就报错
            start(record, episodes, index, positionMs)
            return
        }
        // Unloads: the next play() goes through start from pendingSeekMs.
        isPlaying = false
        opened = false
        pendingSeekMs = positionMs
        // Container-parsing errors get their own message; other errors show the cause's message,
        // or the exception's own.
        error = resolveError ?: if (e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED)
            "无法播放：这个文件的格式播放器不支持（比如 wma、ape），或者源返回的不是音频"
        else
            "无法播放该音频：${e.cause?.message ?: e.message}"
        Toasts.show(resolveError?.let { "播放失败：$it" } ?: error!!)
        notifySource("error")
    }

    // ---- 保持播放 ----

    fun applyKeepPlaying() {
        // Reapplies audio attributes and focus handling after the setting changes; clearing
        // pausedForCall stops a pending auto-resume.
        if (::exo.isInitialized) {
            exo.setAudioAttributes(audioAttributes(), !Settings.keepPlaying)
        }
        pausedForCall = false
    }

    /** 通话开始 / 结束时暂停、恢复 */
    private fun watchCalls() {
        // Runs only when the player does not handle audio focus itself, polled once per tick.
        if (!Settings.keepPlaying) return
        val am = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val mode = am.mode
        // Ringing counts as a call too.
        val inCall = mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_IN_COMMUNICATION ||
            mode == AudioManager.MODE_RINGTONE
        // pause() leaves pausedForCall alone, so the flag is set after it; toggle clears it, so a
        // manual action cancels the automatic resume.
        if (inCall && isPlaying) {
            pause()
            pausedForCall = true
        } else if (!inCall && pausedForCall) {
            pausedForCall = false
            if (!isPlaying) play()
        }
    }

    // ---- 进度 ----

    internal fun tick() {
        val now = System.currentTimeMillis()
        watchCalls()
        // Counts only seconds in which the player is actually producing audio.
        ListenStats.tick(opened && exo.isPlaying)
        // 开始播放时自动开启定时
        if (isPlaying && !wasPlaying && Settings.sleepTrigger == 1) {
            startSleepPlan(true)
        }
        wasPlaying = isPlaying

        if (opened && exo.isPlaying && isLive) {
            // 直播没有进度和片尾可言
            positionMs = 0
            durationMs = 0
        } else if (opened && exo.isPlaying) {
            positionMs = exo.currentPosition
            if (exo.duration > 0) durationMs = exo.duration

            // 片尾提前切集：时长不超过片尾长度加 10 秒的不切
            val skipOutro = (book?.skipOutro ?: 0) * 1000L
            // With skipOutro 30 s and duration 600000 the skip fires at 570000; a 35000 ms item is
            // not over 40000, so it never skips.
            if (skipOutro > 0 && durationMs > skipOutro + 10_000 && positionMs >= durationMs - skipOutro) {
                // On the last counted episode the timer pauses instead of advancing, and
                // pausedAtEnd makes the next play move on.
                if (sleepMode == SleepMode.EndOfEpisode && sleepEpisodesLeft <= 1) {
                    cancelSleep()
                    pause()
                    pausedAtEnd = true
                    Toasts.show("定时结束，已暂停")
                } else if (exo.hasNextMediaItem()) {
                    // The seek fires a SEEK transition, which reaches onAdvanced.
                    exo.seekToNextMediaItem()
                } else {
                    exo.pause()
                    onEnded()
                }
                // Skips queueNext and the minutes timer for this tick only; the next tick runs
                // them.
                return
            }

            // Progress is written at most every 5 s while audio plays.
            if (now - lastSave >= 5000) saveProgress()
            PlayerWidget.refreshProgress(app)
        }

        // 轮询补上下一集，缓冲中也要补；直播没有下一集
        if (opened && !isLive &&
            (exo.playbackState == Media3Player.STATE_READY || exo.playbackState == Media3Player.STATE_BUFFERING)
        ) queueNext()

        // Counts down on wall-clock time whether or not audio is playing.
        if (sleepMode == SleepMode.Minutes) {
            val left = sleepAt - now
            if (left <= 0) {
                cancelSleep()
                pause()
                Toasts.show("定时结束，已暂停")
            } else {
                sleepText = TextUtil.formatTime(left)
            }
        }
    }

    internal fun saveProgress(force: Boolean = false) {
        val record = book ?: return
        val episode = currentEpisode ?: return
        // 直播不记进度
        if (episode.live) return
        // 未载入时只有强制保存才写
        if (!opened && !force) return
        lastSave = System.currentTimeMillis()
        Library.updateProgress(record, index, episode, positionMs, durationMs)
    }

    internal fun notifySource(state: String) {
        // Nothing is sent without a book or its plugin; the call runs on IO so the plugin cannot
        // block the main thread.
        val source = Plugins.find(book?.sourceId ?: return)?.source ?: return
        scope.launch(Dispatchers.IO) { source.notifyPlaybackState(state) }
    }

    // ---- 播放控制 ----

    fun toggle() {
        pausedForCall = false
        // Switching playWhenReady off and on asks the player to start again while isPlaying stays
        // true.
        if (interrupted && isPlaying && opened) {
            // 被打断时重新触发一次播放
            exo.playWhenReady = false; exo.playWhenReady = true; return
        }
        if (isPlaying) pause() else play()
    }

    /** 播放 / 恢复 */
    fun play() {
        val record = book ?: return
        // Not loaded: restart the current episode through start, or reload chapters when there is
        // none.
        if (!opened) {
            // 还没载入：有当前集就从保存的位置（倒带后）开始，否则重新载入
            if (currentEpisode != null) start(record, episodes, index, if (pendingSeekMs > 0) rewound(pendingSeekMs) else 0)
            else resume(record)
            return
        }

        // A live stream jumps to its default position instead of resuming where it stopped.
        if (isLive) {
            exo.seekToDefaultPosition()
            exo.playWhenReady = true
            isPlaying = true
            notifySource("playing")
            return
        }

        // Prefer the queued item; otherwise next() starts the following episode; on the last
        // episode, restart from 0.
        if (pausedAtEnd) {
            pausedAtEnd = false
            if (exo.hasNextMediaItem()) exo.seekToNextMediaItem()
            else if (index < episodes.size - 1) {
                next()
                return
            }
            else exo.seekTo(0)
        } else if (exo.playbackState == Media3Player.STATE_ENDED) {
            exo.seekTo(0)
        } else if (Settings.resumeRewindSeconds > 0 && System.currentTimeMillis() - pausedAt >= MIN_PAUSE_FOR_REWIND_MS) {
            // 暂停较久后恢复时往回倒一点
            positionMs = rewound(exo.currentPosition)
            exo.seekTo(positionMs)
        }
        exo.playWhenReady = true
        isPlaying = true
        notifySource("playing")
    }

    fun pause() {
        loadJob?.cancel(); liveJob?.cancel()
        // Recorded only when playback was wanted, so repeated pauses do not move the rewind clock
        // forward.
        if (isPlaying) pausedAt = System.currentTimeMillis()
        if (opened) {
            exo.playWhenReady = false
            positionMs = exo.currentPosition
        }
        isLoading = false
        isPlaying = false
        // Forced, so even an unloaded book saves its position.
        saveProgress(true)
        notifySource("paused")
    }

    fun next() {
        if (isLive) return
        val record = book
        // Going through play resets failCount, starts at 0 and applies skipIntro.
        if (record != null && index < episodes.size - 1) play(record, episodes, index + 1)
        else Toasts.show("已经是最后一集了")
    }

    fun previous() {
        if (isLive) return
        val record = book
        if (record != null && index > 0) play(record, episodes, index - 1)
        else Toasts.show("已经是第一集了")
    }

    /**
     * Steps from positionMs, not the player's position; seekTo clamps the result.
     */
    fun forward() = seekTo(positionMs + Settings.seekStepSeconds * 1000L)

    fun rewind() = seekTo(positionMs - Settings.seekStepSeconds * 1000L)

    fun seekTo(ms: Long) {
        if (isLive) return
        // With duration 600000: 650000 gives 599000 and -5000 gives 0; with an unknown duration
        // there is no upper limit.
        val max = if (durationMs > 0) minOf(ms, durationMs - 1000) else ms
        val target = max.coerceAtLeast(0)
        positionMs = target
        // When unloaded, play() uses pendingSeekMs through start.
        if (opened) {
            exo.seekTo(target)
        } else {
            pendingSeekMs = target
        }
    }

    /**
     * Stored on the book and saved, so the book reopens at this speed; live streams ignore it.
     */
    fun changeSpeed(value: Float) {
        if (isLive) return
        speed = value
        if (::exo.isInitialized) exo.setPlaybackSpeed(value)
        book?.let { it.speed = value; Library.save() }
    }

    /** 本书独立音量，0~1 */
    fun changeVolume(value: Float) {
        // Clamped to 0..1 and saved per book, so each book keeps its own volume.
        volume = value.coerceIn(0f, 1f)
        if (::exo.isInitialized) exo.volume = volume
        book?.let { it.volume = volume; Library.save() }
    }

    // ---- 定时 ----

    /**
     * 保存定时配置并按触发方式落地：
     * 1 = 每次开始播放时自动定时，2 = 锁屏后自动定时，其他 = 立即开始。
     */
    fun configureSleep(trigger: Int, episodes: Int, minutes: Int) {
        // Persisted first, so the screen receiver and tick read the new plan.
        Settings.sleepTrigger = trigger
        Settings.sleepPlanEpisodes = episodes
        Settings.sleepPlanMinutes = minutes
        Settings.save()
        // Describes the episode plan unless a live stream plays, matching startSleepPlan's choice.
        val shown = if (episodes > 0 && !isLive) "播完 $episodes 集后暂停" else "$minutes 分钟后暂停"
        when (trigger) {
            1 -> { cancelSleep(); if (isPlaying) startSleepPlan(true); Toasts.show("已设置：每次开始播放自动定时，$shown") }
            2 -> { cancelSleep(); Toasts.show("已设置：锁屏后自动开始定时，$shown") }
            else -> startSleepPlan(false)
        }
    }

    /** 关闭定时并忘记偏好 */
    fun clearSleep() {
        Settings.sleepTrigger = 0
        Settings.save()
        cancelSleep()
        Toasts.show("已关闭定时")
    }

    /** 执行保存的定时方式：有集数按集数，否则按时长 */
    internal fun startSleepPlan(quiet: Boolean) {
        // The episode count wins over minutes; with both at 0 nothing starts.
        val episodes = Settings.sleepPlanEpisodes
        val minutes = Settings.sleepPlanMinutes
        if (episodes > 0 && !isLive) setSleepEpisodes(episodes, quiet)
        else if (minutes > 0) setSleep(minutes, quiet)
    }

    /** 设置定时暂停；minutes=0 关闭，<0 本集结束，>0 分钟后 */
    fun setSleep(minutes: Int, quiet: Boolean = false) {
        when {
            minutes == 0 -> {
                cancelSleep()
                Toasts.show("已关闭定时")
            }
            // Any negative value means "end of this episode", that is, one episode.
            minutes < 0 -> setSleepEpisodes(1)
            else -> {
                sleepMode = SleepMode.Minutes
                // 60_000L makes the product a Long, so large minute values do not overflow Int.
                sleepAt = System.currentTimeMillis() + minutes * 60_000L
                sleepText = TextUtil.formatTime(minutes * 60_000L)
                // Switching to minutes disarms pause-at-end left over from episode mode.
                updatePauseAtEnd()
                if (!quiet) Toasts.show("将在 $minutes 分钟后暂停")
            }
        }
    }

    /** 设置「播完 N 集后暂停」 */
    fun setSleepEpisodes(count: Int, quiet: Boolean = false) {
        // Clamped to 1..999; 1 stops after the current episode.
        val n = count.coerceIn(1, 999)
        sleepMode = SleepMode.EndOfEpisode
        // 「播完 N 集」从开启起算，含正在播的这集：选 1 就是本集结束后暂停
        sleepEpisodesLeft = n
        sleepText = if (n == 1) "本集结束" else "播完 ${n} 集"
        updatePauseAtEnd()
        if (!quiet) Toasts.show(
            if (n == 1) "将在本集播放完毕后暂停" else "将在播完 ${n} 集后暂停（包括正在播的这一集）",
        )
    }

    /** 取消定时暂停 */
    internal fun cancelSleep() {
        // Settings.sleepTrigger is left as it is, so automatic triggers still fire later;
        // clearSleep resets it.
        sleepMode = SleepMode.Off
        sleepText = ""
        updatePauseAtEnd()
    }
}
