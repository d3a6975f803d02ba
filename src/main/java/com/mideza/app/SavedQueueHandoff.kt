/*
 * Restores the last session from the saved queue in UserPreferences, starting at the song with
 * lastSongId at the given position, mode and state.
 */
package com.mideza.app

import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.viewmodel.PlayerViewModel

suspend fun restoreSavedQueue(
    userPreferences: UserPreferences,
    musicRepository: MusicRepository,
    lastSongId: String,
    playerViewModel: PlayerViewModel,
    lastPosition: Float,
    currentMode: String?,
    currentState: String?

) {
    val savedQueue = userPreferences.getSavedQueue()
    // The saved queue is searched before the repository; if neither knows the id, nothing is
    // restored.
    val song = savedQueue.find { it.songId == lastSongId } ?: musicRepository.getSongById(lastSongId)
    if (song == null) {
        return
    }

    // An empty saved queue falls back to a queue of just the found song.
    playerViewModel.playHandoff(
        savedQueue.ifEmpty { listOf(song) },
        song,
        lastPosition,
        currentMode,
        currentState
    )
}
