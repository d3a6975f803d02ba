/*
 * Each emitted current song loads its lyrics; a null song resets lyrics to Empty and the
 * highlighted line index to -1.
 */
package com.mideza.app.ui.viewmodel

import com.mideza.app.data.model.LyricsUiState

internal suspend fun PlayerViewModel.syncLyricsWithCurrentSong() {
    currentSong.collect { song ->
        if (song != null) {
            loadLyrics(song.songId)
        } else {
            _lyrics.value = LyricsUiState.Empty
            _currentLyricIndex.value = -1
        }
    }
}
