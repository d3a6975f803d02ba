package com.mideza.app.ui.screens

import androidx.compose.runtime.State
import com.mideza.app.data.model.Song

/** "依序播放" on a favourite: the same as a tap on its card. */
internal fun LibraryScreenSongPlayClick(
    onPlaySeq: (List<Song>, Int) -> Unit,
    song: Song,
    filteredLikedSongs: State<List<Song>>,
): (Song) -> Unit = LibraryScreenSongClick(onPlaySeq, song, filteredLikedSongs)
