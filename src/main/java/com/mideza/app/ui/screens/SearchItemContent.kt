/*
 * Builds the item content for a lazy search-results list: each index is looked up in items, its
 * liked flag is read from the shared liked-ID state, and a SongCard is drawn with the callbacks
 * given at construction. Liking goes through the view model's toggleLike, which also receives the
 * duplicate-warning callback.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.ui.components.SongCard
import com.mideza.app.ui.viewmodel.SearchViewModel

/**
 * Reading likedSongIdsState inside content lets each visible card recompose when the liked set
 * changes; the list must be given a count no larger than items, since an out-of-range index
 * throws.
 */
class SearchItemContent(
    private val items: List<Song>,
    private val onSongClick: (Song) -> Unit,
    private val viewModel: SearchViewModel,
    private val onDuplicateWarning: (targetSong: TargetSongInfo, duplicates: List<DuplicateSongItem>) -> Unit,
    private val onPlayRadio: (Song) -> Unit,
    private val onPlayArtistRadio: (Song) -> Unit,
    private val onShareSong: (Song) -> Unit,
    private val onInsertNext: (Song) -> Unit,
    private val onAddToQueueEnd: (Song) -> Unit,
    private val likedSongIdsState: State<Set<String>>
) {
    // Item content for the search results list, looked up by index
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val song = items[index]
        val likedSongIds by likedSongIdsState
        val isLiked = likedSongIds.contains(song.songId)
        val onClick = remember(onSongClick) { { s: Song -> onSongClick(s) } }
        val onLikeClick = remember(viewModel, onDuplicateWarning) {
            { s: Song -> viewModel.toggleLike(s, onDuplicateWarning) }
        }
        SongCard(
            song = song,
            onPlay = onClick,
            onLike = onLikeClick,

            isLiked = isLiked,
            onPlayRadio = onPlayRadio,
            onPlayArtistRadio = onPlayArtistRadio,
            onShare = onShareSong,
            onInsertNext = onInsertNext,
            onAddToQueueEnd = onAddToQueueEnd
        )
    }
}
