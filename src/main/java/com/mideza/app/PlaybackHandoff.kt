/*
 * Resumes playback from a handed-off PlaybackState by resolving the current song and its queue,
 * then passing both with position, mode and state to PlayerViewModel.playHandoff.
 */
package com.mideza.app

import com.mideza.app.data.model.PlaybackState
import com.mideza.app.data.model.Song
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.viewmodel.PlayerViewModel

suspend fun handOffPlayback(
    state: PlaybackState,
    musicRepository: MusicRepository,
    playerViewModel: PlayerViewModel
) {
    // Looks in the state's playlist first, then the repository; if both miss, builds a Song from
    // the state, using the id as title and "Mideza" as artist when those are null.
    val matchedSong = state.playlistSongs.find { it.songId == state.songId}
        ?: musicRepository.getSongById(state.songId)
        ?: Song(
            state.songId,
            state.title ?: state.songId,
            state.artist ?: "Mideza",
            null,
            null,
            0
        )

    // An empty playlist becomes a one-song queue.
    val songsList = if (state.playlistSongs.isNotEmpty()) state.playlistSongs else listOf(matchedSong)

    playerViewModel.playHandoff(
        songsList,
        matchedSong,
        state.positionSeconds,
        state.mode,
        state.state
    )
}
