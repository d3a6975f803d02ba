/*
 * Renders one playback-history row as a SongCard. The index picks the song, and liked status comes
 * from the shared liked-ID set. Remembered handlers cover playing the song and liking it, with the
 * duplicate-warning callback handed to the like handler, while the share action passes straight
 * through.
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
internal class LibraryScreenHistoryItem(
    private val items: List<Song>,
    private val onSongClick: (Song, Int) -> Unit,
    private val playbackHistory: State<List<Song>>,
    private val viewModel: LibraryViewModel,
    private val onDuplicateWarning: (Song, Int) -> Unit,
    private val onShareSong: (Song) -> Unit,
    private val likedSongIds: State<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val historySong = items[i]
        // Reading likedSongIds.value ties this row's recomposition to changes in the liked set.
        val isLiked = likedSongIds.value.contains(historySong.songId)
        // Position shown on the card is 1-based
        val position = i + 1
        // The play handler receives the playbackHistory state object itself and is rebuilt only
        // when the callback, that state or the song changes.
        val onClick =
            remember(
                onSongClick,
                playbackHistory,
                historySong,
            ) { LibraryScreenHistoryClick(onSongClick, historySong, playbackHistory) }
        val onLikeClick =
            remember(
                viewModel,
                historySong,
                onDuplicateWarning,
            ) { LibraryScreenHistoryLike(viewModel, historySong, onDuplicateWarning) }
        // Arguments up to position are positional, so their order must match SongCard's parameter
        // order.
        SongCard(
            historySong,
            onClick,
            onLikeClick,
            isLiked,
            position,
            onShare = onShareSong,

        )
    }
}
