/*
 * Draws one artist filter chip per lazy-list row. The row index picks a (name, count) pair. The
 * chip is marked selected when the shared selected-artist state holds that same name. Its click
 * handler is built once per artist and view model.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.mideza.app.ui.theme.MidezaSecondary
import com.mideza.app.ui.viewmodel.LibraryViewModel

@Suppress("unused")
internal class LibraryScreenArtistChipItem(
    private val items: List<Pair<String, Int>>,
    private val viewModel: LibraryViewModel,
    private val selectedArtist: State<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        // Indexes the list directly, so i must lie in 0 until items.size or this throws.
        val artistItem = items[i]
        val artistName = artistItem.first
        val count = artistItem.second
        // Reading the state's value here makes the row recompose when the selection changes; with
        // items[0] = ("Rock", 12) and "Rock" selected, the chip at index 0 is selected and a chip
        // for any other name is not.
        val selected = selectedArtist.value == artistName
        // Keyed on viewModel and artistName, so recompositions reuse the same click object until
        // either changes.
        val onClick =
            remember(
                viewModel,
                artistName,
            ) { LibraryScreenArtistChipClick(viewModel, artistName) }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = LibraryScreenArtistChipLabel(artistName, count),
            colors =
                FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MidezaSecondary,
                    selectedLabelColor = Color.White,
                ),
        )
    }
}
