package com.mideza.app

import androidx.compose.runtime.MutableState
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.PlaybackState
import com.mideza.app.data.repository.PlayerRepository
import com.mideza.app.ui.viewmodel.PlayerViewModel
import java.time.Instant

/**
 * Shows the handoff dialog by setting remotePlaybackState and showHandoffDialog; it never clears
 * either.
 */
internal suspend fun MainActivity.checkCrossDevicePlayback(
    userPreferences: UserPreferences,
    playerRepository: PlayerRepository,
    playerViewModel: PlayerViewModel,
    lastDismissedRemoteTime: MutableState<Long>,
    remotePlaybackState: MutableState<PlaybackState?>,
    showHandoffDialog: MutableState<Boolean>
) {
    // Requires both a login and a non-empty token before asking the repository.
    if (!userPreferences.isLoggedIn || userPreferences.token.isNullOrEmpty()) return

    val state = playerRepository.getPlaybackState() ?: return

    // Skip empty states
    if (state.songId.isBlank()) return

    // Fall back to parsing the ISO text, assuming UTC when no zone is given
    val parsedTime: Long = state.updatedTimestamp ?: try {
        val updatedAt = state.updatedAt ?: ""
        val timeStr = if (!updatedAt.endsWith("Z") && !Regex("[+-]\\d{2}:?\\d{2}$").containsMatchIn(updatedAt.substringAfter('T'))) updatedAt + "Z" else updatedAt
        Instant.parse(timeStr).toEpochMilli()
    } catch (e: Exception) {
        // With 0, the recency check fails and, for any non-negative local time, so does the
        // newer-than-local check.
        0L
    }

    // Don't prompt again for a state no newer than the last dismissed one
    if (parsedTime != 0L && parsedTime <= lastDismissedRemoteTime.value) return

    val localPlaybackTime = userPreferences.lastPlaybackTime
    val now = System.currentTimeMillis()

    // Active Playback Detection:
    // 1. Explicitly playing (isPlaying = true)
    // 2. Updated within the last 15 minutes
    val isRecentlyUpdated = (now - parsedTime) < 15 * 60 * 1000L
    // Example: remote 10,000 ms against local 8,500 ms is not newer, because it must exceed
    // 10,500.
    val isMoreRecentThanLocal = parsedTime > localPlaybackTime + 2000L // 2-second safety window

    // Don't prompt if we are already playing this song at the same position
    val isActuallyDifferent = state.songId != playerViewModel.currentSong.value?.songId ||
            Math.abs(state.positionSeconds - playerViewModel.getCurrentPosition()) > 10f


    // && binds before ||, so this reads ((playing and recent) or newer than local), and then
    // different.
    if ((state.isPlaying && isRecentlyUpdated || isMoreRecentThanLocal) && isActuallyDifferent) {
        remotePlaybackState.value = state
        showHandoffDialog.value = true
    }
}
