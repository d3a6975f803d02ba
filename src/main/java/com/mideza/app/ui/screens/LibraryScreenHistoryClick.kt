package com.mideza.app.ui.screens

import androidx.compose.runtime.State
import com.mideza.app.data.model.Song

/** Tap on a history entry: reports the song and its place in the history list. */
internal fun LibraryScreenHistoryClick(
    onSongClick: (Song, Int) -> Unit,
    song: Song,
    playbackHistory: State<List<Song>>,
): (Song) -> Unit = {
    onSongClick(song, playbackHistory.value.indexOfFirst { it.songId == song.songId })
}
