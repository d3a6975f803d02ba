package com.mideza.app.ui.screens

import com.mideza.app.ui.viewmodel.LibraryViewModel

/** Artist chip tap: selects the artist, or clears the filter when it is already selected. */
internal fun LibraryScreenArtistChipClick(
    viewModel: LibraryViewModel,
    artistName: String,
): () -> Unit = { viewModel.setSelectedArtist(artistName) }
