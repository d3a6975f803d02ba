/*
 * Draws one compact song card per lazy-list index and binds its tap and long-press callbacks to
 * that song.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mideza.app.data.model.PlaylistSection
import com.mideza.app.data.model.Song

class PlaylistSectionRowSongItem(
    private val items: List<Song>,
    private val onSectionSongClick: (List<Song>, Song) -> Unit,
    private val section: PlaylistSection,
    private val onSongLongClick: (Song) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val song = items[idx]
        SongCardCompact(
            song = song,
            onClick = remember(onSectionSongClick, section, song) {
                {
                    // The tap passes section.songs, not items, as the list that goes with the
                    // tapped song.
                    onSectionSongClick(section.songs, song)
                }
            },
            onLongClick = remember(onSongLongClick, song) { { onSongLongClick(song) } }
        )
    }
}
