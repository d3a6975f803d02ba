package com.mideza.app.ui.screens

import androidx.compose.runtime.State
import com.mideza.app.data.model.Song

/** "依序播放" on a favourite: plays the filtered list in order, from this song. */
internal fun LibraryScreenSongPlayClick(
    onPlaySeq: (List<Song>, Int) -> Unit,
    song: Song,
    filteredLikedSongs: State<List<Song>>,
): (Song) -> Unit = {
    val songs = filteredLikedSongs.value
    onPlaySeq(songs, songs.indexOfFirst { it.songId == song.songId })
}
