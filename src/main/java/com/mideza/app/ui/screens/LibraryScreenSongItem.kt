/*
 * Renders one liked-song row as a SongCard with five remembered handlers. Click and play are both
 * built from onPlaySeq, the song and the filtered liked-songs state. Like goes through the view
 * model with the duplicate-warning callback, and the two radio actions forward the song to their
 * callbacks.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.mideza.app.data.model.Song
import com.mideza.app.ui.components.SongCard
import com.mideza.app.ui.viewmodel.LibraryViewModel

@Suppress("unused")
internal class LibraryScreenSongItem(
    private val items: List<Song>,
    private val onPlaySeq: (List<Song>, Int) -> Unit,
    private val filteredLikedSongs: State<List<Song>>,
    private val viewModel: LibraryViewModel,
    private val onDuplicateWarning: (Song, Int) -> Unit,
    private val onPlayRadio: (Song) -> Unit,
    private val onPlayArtistRadio: (Song) -> Unit,
    private val onShareSong: (Song) -> Unit,
    private val likedSongIds: State<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val song = items[i]
        val isLiked = likedSongIds.value.contains(song.songId)
        // Position shown on the card is 1-based
        val position = i + 1
        // Each remember lists exactly what its handler captures, so a handler is recreated only
        // when one of those inputs changes; otherwise the card gets the same object across
        // recompositions.
        val onClick =
            remember(
                onPlaySeq,
                filteredLikedSongs,
                song,
            ) { LibraryScreenSongClick(onPlaySeq, song, filteredLikedSongs) }
        val onLikeClick =
            remember(
                viewModel,
                song,
                onDuplicateWarning,
            ) { LibraryScreenSongLike(viewModel, song, onDuplicateWarning) }
        // Same inputs as onClick but a different handler class, so the play button and the row tap
        // are wired separately.
        val onPlayClick =
            remember(
                onPlaySeq,
                filteredLikedSongs,
                song,
            ) { LibraryScreenSongPlayClick(onPlaySeq, song, filteredLikedSongs) }
        val onRadioClick =
            remember(
                onPlayRadio,
                song,
            ) { LibraryScreenSongRadio(onPlayRadio, song) }
        val onArtistRadioClick =
            remember(
                onPlayArtistRadio,
                song,
            ) { LibraryScreenSongArtistRadio(onPlayArtistRadio, song) }
        // All nine arguments are positional, so their order must match SongCard's parameter order.
        SongCard(
            song,
            onClick,
            onLikeClick,
            isLiked,
            position,
            onPlayClick,
            onRadioClick,
            onArtistRadioClick,
            onShareSong,
        )
    }
}
