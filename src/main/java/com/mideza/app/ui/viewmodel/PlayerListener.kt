package com.mideza.app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController

import com.mideza.app.R

import kotlinx.coroutines.launch

/**
 * Bridges MediaController callbacks into PlayerViewModel state, keeping current song, queue sync,
 * retry count and skip tracking in step with the player.
 */
internal class PlayerListener(
    private val model: PlayerViewModel,
    private val controller: MediaController
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        model._isPlaying.value = isPlaying
    }

    /**
     * Reaching READY ends a failure streak, so the next error starts again with a fresh retry
     * budget. STATE_ENDED comes only after the last item of the playlist.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            model.retryCount = 0
        }
        model.syncStateWithController(controller)
        if (playbackState == Player.STATE_ENDED) {
            model.onSongEnded()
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
        model.syncStateWithController(controller)
        if (mediaItem == null) return
        // A song that played to its end moves on by itself (or repeats), and that is where a
        // "stop after this song" timer stops.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
            model.onSongEnded()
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
        val song = model._currentSong.value
        val code = error.errorCode
        android.util.Log.e("PlayerVM", "ExoPlayer error: code=$code, msg=${error.message}, song=${song?.songId}")

        // The first error for a song re-syncs the whole queue at the current
        // position. When retryCount goes past 1, the song is skipped instead.
        // retryCount is cleared in playSong, on READY and in the skip branch.
        model.retryCount++
        if (song != null && model.retryCount <= 1) {
            android.util.Log.w("PlayerVM", "播放錯誤，嘗試自癒重試第 ${model.retryCount} 次: ${song.songId}")
            val seekPos = model.getCurrentPosition()

            // 網路臨時錯誤：重新同步佇列
            model.syncQueueToPlayer(song.songId, seekPos)
        } else if (song != null) {
            model.retryCount = 0  // 重置重試計數
            model.consecutiveSkips++
            android.util.Log.w("PlayerVM", "自動跳過無法播放或自癒失敗歌曲: ${song.songId}")

            // 向後端上報跳過訊號 (讓推薦引擎記錄)
            model.viewModelScope.launch {
                try {
                    model.repository.reportPlayback(
                        songId = song.songId,
                        completionRate = 0f,
                        isManualSkip = true,
                        mode = model.currentMode.value,
                        state = model.currentState.value
                    )
                } catch (e: Exception) { /* 忽略 */ }
            }

            // ExoPlayer 處於 IDLE 時需先 prepare 才能推進到下一首
            val ctrl = controller
            // An errored player is IDLE. It has to be prepared again before
            // seekToNext and play can move it on.
            if (ctrl.hasNextMediaItem()) {
                if (ctrl.playbackState == Player.STATE_IDLE) {
                    ctrl.prepare()
                }
                ctrl.seekToNext()
                ctrl.play()
            } else {
                // This path is used when the controller has no next item. It falls
                // back to the next entry in _queue, which playSong will resync if
                // needed.
                val currentQueue = model._queue.value
                val currentIndex = currentQueue.indexOfFirst { it.songId == song.songId }
                if (currentIndex >= 0 && currentIndex < currentQueue.size - 1) {
                    val nextSong = currentQueue[currentIndex + 1]
                    model.playSong(nextSong)
                } else {
                    // 佇列為空或已是最後一首，重置狀態避免 UI 卡在播放中
                    model._isPlaying.value = false
                    ctrl.stop()
                    Log.d("PlayerViewModel", "無法播放或跳過，佇列已用盡，重置播放狀態")
                }
            }
            // This message is set whether the skip succeeded or the queue ran out.
            model._streamErrorMessage.value = model.getApplication<android.app.Application>().getString(R.string.player_stream_error)
        } else {
            // song 為 null：重置 UI 狀態避免卡住
            model._isPlaying.value = false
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
