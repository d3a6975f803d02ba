package com.mideza.app.ui.viewmodel

import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController

import com.mideza.app.R
import com.mideza.app.data.model.Song

import kotlinx.coroutines.launch

/**
 * Bridges MediaController callbacks into PlayerViewModel state, keeping current song, queue sync,
 * retry count and skip tracking in step with the player.
 */
internal class PlayerListener(
    private val model: PlayerViewModel,
    private val controller: MediaController
) : Player.Listener {

    /**
     * Reaching READY ends a failure streak, so the next error starts again with a fresh two-retry
     * budget.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            model.retryCount = 0
            model.syncStateWithController(controller)
        }
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        model._repeatMode.value = repeatMode
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        model._shuffleModeEnabled.value = shuffleModeEnabled
    }

    override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, reason: Int) {
        model.syncStateWithController(controller)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        if (mediaItem == null) return
        val mediaId = mediaItem.mediaId
        val matched = model._queue.value.firstOrNull { it.songId == mediaId }
        if (matched != null) {
            android.util.Log.d("CoverDebug", "coverUrl = ${matched.coverUrl}")
             model._currentSong.value = matched
             model.viewModelScope.launch { model.repository.isSongLiked(matched.songId) }
        } else {
            // The item is not in the queue, so the song is rebuilt from its metadata. A duration
            // of 215300 ms gives 215 s; unknown or non-positive durations give 0.
            val m = mediaItem.mediaMetadata
            model._currentSong.value = Song(
                songId = mediaId,
                title = m.title?.toString() ?: "Unknown",
                artist = m.artist?.toString() ?: "Unknown",
                albumName = m.albumTitle?.toString(),
                coverUrl = m.artworkUri?.toString(),
                durationSeconds = ((controller.duration.takeIf { it > 0 } ?: 0L) / 1000).toInt()
            )
        }
        // Only a seek transition counts as a manual skip; auto, repeat and playlist-change
        // transitions clear the skip streak and report playback behaviour.
        model.isManualSkip = (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK)
        if (!model.isManualSkip) {
            model.consecutiveSkips = 0
            model.reportPlaybackBehavior()
        }
        model.checkAndPreload()
    }

    override fun onPlayerError(error: PlaybackException) {
        android.util.Log.e("PlayerVM", "Playback error: ${error.message}, retry: ${model.retryCount}")
        // The current item is reloaded at its last position at most twice. A third consecutive
        // error resets the count, shows the stream error and moves on.
        if (model.retryCount < 2) {
            model.retryCount++
            val pos = controller.currentPosition
            val item = controller.currentMediaItem
            if (item != null) {
                controller.setMediaItem(item, pos)
                controller.prepare()
                controller.play()
            }
        } else {
            model.retryCount = 0
            model._streamErrorMessage.value = model.getApplication<android.app.Application>().getString(R.string.player_stream_error)
            model.skipToNext()
        }
    }

    override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
        val q = model._queue.value
        // The player ended up with no current item while the queue still holds songs, so playback
        // advances instead of stopping.
        if ((reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION || reason == Player.DISCONTINUITY_REASON_SEEK) && controller.currentMediaItem == null && q.isNotEmpty()) {
            model.skipToNext()
        }
    }
}
