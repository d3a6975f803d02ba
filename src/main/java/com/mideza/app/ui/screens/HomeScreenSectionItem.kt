/*
 * Draws one home-screen section row for a lazy-list index, passing song taps through unchanged and
 * writing a long-pressed song into shared state that other composables can read.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.mideza.app.data.model.PlaylistSection
import com.mideza.app.data.model.Song

class HomeScreenSectionItem(
    private val items: List<PlaylistSection>,
    private val onSectionSongClick: (List<Song>, Song) -> Unit,
    private val activeLongPressedSong: MutableState<Song?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // An idx outside items throws IndexOutOfBoundsException during composition.
        val section = items[idx]
        PlaylistSectionRow(
            section = section,
            onSectionSongClick = onSectionSongClick,
            onSongLongClick = remember { { song: Song -> activeLongPressedSong.value = song } }
        )
    }
}
