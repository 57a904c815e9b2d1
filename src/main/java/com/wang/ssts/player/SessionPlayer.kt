/*
 * Wraps an ExoPlayer so that media-session controllers always see next and previous as available,
 * and so that transport commands go to the app-level Player instead of the wrapped player's own
 * playlist. Whether next or previous exists is judged from Player.index against Player.episodes,
 * and play, pause and setPlayWhenReady all resolve to Player.play or Player.pause.
 */
package com.wang.ssts.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.common.Player as Media3Player

class SessionPlayer(player: ExoPlayer) : ForwardingPlayer(player) {
    private val extra = intArrayOf(
        Media3Player.COMMAND_SEEK_TO_NEXT,
        Media3Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        Media3Player.COMMAND_SEEK_TO_PREVIOUS,
        Media3Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
    )
    override fun getAvailableCommands(): Media3Player.Commands =
        super.getAvailableCommands().buildUpon().addAll(*extra).build()
    override fun isCommandAvailable(command: Int): Boolean =
        command in extra || super.isCommandAvailable(command)
    /**
     * With 3 episodes and index 2, 2 < 2 is false, so no next item is reported; index 0 likewise
     * reports no previous item.
     */
    override fun hasNextMediaItem(): Boolean = Player.index < Player.episodes.size - 1
    override fun hasPreviousMediaItem(): Boolean = Player.index > 0
    override fun seekToNext() { Player.next() }
    override fun seekToNextMediaItem() { Player.next() }
    override fun seekToPrevious() { Player.previous() }
    override fun seekToPreviousMediaItem() { Player.previous() }
    override fun play() { Player.play() }
    override fun pause() { Player.pause() }
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) Player.play() else Player.pause()
    }
}
