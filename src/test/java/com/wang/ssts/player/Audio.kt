/*
 * Audio and time helpers for player tests. wav builds PCM audio that book serves through
 * MockWebServer routes, and record creates the matching library entry. PacedAudioTrack makes
 * AudioTrack use up data at the sample rate on Robolectric's clock, and pass and passUntil move
 * that clock forward in small steps.
 */
package com.wang.ssts.player

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.wang.ssts.core.Book
import com.wang.ssts.core.Episode
import com.wang.ssts.core.Library
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** A mono 16-bit PCM WAV of [seconds] at 8 kHz. */
fun wav(seconds: Int): ByteArray {
    val rate = 8000
    // Two bytes per sample, little-endian as WAV requires: one second is 8000 samples, or 16000
    // data bytes.
    val data = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until rate * seconds) data.putShort((Math.sin(i * 0.3) * 3000).toInt().toShort())
    val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    // The standard 44-byte header: the RIFF size is 36 plus the data size, followed by a 16-byte
    // fmt chunk for PCM (format 1) with one channel, the rate, a byte rate of rate*2, block align
    // 2 and 16 bits.
    head.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.capacity())
    return ByteArrayOutputStream().apply { write(head.array()); write(data.array()) }.toByteArray()
}

fun wavResponse(bytes: ByteArray) = MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(bytes))

fun json(text: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(text)

/**
 * The audio device Robolectric leaves out: Robolectric's AudioTrack takes every byte at once and
 * counts it as played. Here it plays in (fake) time as a device does: its buffer fills, the play
 * head moves at the sample rate while playing, and stops when paused.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var head = 0L
    private var since = -1L

    private fun frameBytes() = track.channelCount * when (track.audioFormat) {
        AudioFormat.ENCODING_PCM_8BIT -> 1; AudioFormat.ENCODING_PCM_FLOAT -> 4; else -> 2
    }

    private fun now(): Long {
        if (since >= 0) {
            val t = SystemClock.uptimeMillis()
            // The head moves by the elapsed milliseconds times sampleRate/1000, but never past the
            // written frames; at 8000 Hz, 250 ms moves it 2000 frames, or only to 1500 if just
            // 1500 were written.
            head = minOf(written, head + (t - since) * track.sampleRate / 1000)
            since = t
        }
        return head
    }

    private fun take(bytes: Int): Int {
        // Free space is the buffer size minus frames written but not yet played, floored at zero.
        // Example: with a buffer of 4000 frames, 3000 pending and 2-byte frames, a 4000-byte write
        // takes 1000 frames and returns 2000 bytes, so the player has to wait for the rest.
        val free = (track.bufferSizeInFrames - (written - now())).coerceAtLeast(0)
        val frames = minOf(bytes / frameBytes().toLong(), free)
        written += frames
        return (frames * frameBytes()).toInt()
    }

    @Implementation override fun getPlaybackHeadPosition(): Int = now().toInt()
    // now() runs first so that the time up to here is counted under the old state before since
    // changes.
    @Implementation protected fun native_start() { now(); since = SystemClock.uptimeMillis() }
    @Implementation protected fun native_pause() { now(); since = -1 }
    @Implementation protected fun native_stop() {}
    // Flushing drops everything, so the head restarts at zero with nothing left to play.
    @Implementation override fun flush() { written = 0; head = 0 }
    @Implementation override fun native_write_byte(a: ByteArray, o: Int, n: Int, f: Int, b: Boolean) = take(n)
    @Implementation override fun native_write_native_bytes(a: ByteBuffer, o: Int, n: Int, f: Int, b: Boolean) = take(n)
}

/** Lets [ms] of (fake) time pass, in steps the player's own threads keep up with. */
fun ComposeTestRule.pass(ms: Long) {
    var left = ms
    while (left > 0) {
        // The clock moves at most 100 ms per idleFor, and a short real sleep lets the player's
        // threads catch up before the next step.
        val step = minOf(left, 100)
        runOnIdle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step)) }
        Thread.sleep(10)
        left -= step
    }
}

/** Lets time pass until [done], at most [ms]. */
fun ComposeTestRule.passUntil(ms: Long = 20_000, done: () -> Boolean) {
    var left = ms
    // done is checked on the idle UI thread; each round spends 100 ms of the budget and fails with
    // "timed out" once ms is used up.
    while (!runOnIdle(done)) {
        check(left > 0) { "timed out" }
        pass(100); left -= 100
    }
}

/**
 * Routes for test-a's book /a/book/[id] titled [title]: episode N (第N集, url /a/[id]/ep/N) is a
 * WAV of lengths[N-1] seconds at /media/[id]-N.wav, to be asked for with the header X-Token: t[id].
 */
fun book(id: String, title: String, vararg lengths: Int): Map<String, () -> MockResponse> {
    val episodes = lengths.indices.joinToString(",") { """{"title":"第${it + 1}集","url":"/a/$id/ep/${it + 1}"}""" }
    val routes = mutableMapOf<String, () -> MockResponse>("/a/book/$id" to { json("""{"title":"$title","episodes":[$episodes]}""") })
    lengths.forEachIndexed { i, s ->
        val audio = wav(s)
        routes["/a/$id/ep/${i + 1}"] = { json("""{"url":"/media/$id-${i + 1}.wav","headers":{"X-Token":"t$id"}}""") }
        routes["/media/$id-${i + 1}.wav"] = { wavResponse(audio) }
    }
    return routes
}

/** The record and episodes of a [book] as the app keeps them. */
fun record(id: String, title: String, count: Int) =
    Library.getOrCreate(Book(bookUrl = "/a/book/$id", title = title, sourceId = "test-a")) to
        (1..count).map { Episode("第${it}集", "/a/$id/ep/$it") }
