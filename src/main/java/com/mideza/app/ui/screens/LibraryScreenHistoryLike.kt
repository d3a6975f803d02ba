package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song
import com.mideza.app.ui.viewmodel.LibraryViewModel

/**
 * Heart on a history entry: likes or unlikes it. A duplicate warning is reported as the song and
 * the number of duplicates the server named.
 */
internal fun LibraryScreenHistoryLike(
    viewModel: LibraryViewModel,
    song: Song,
    onDuplicateWarning: (Song, Int) -> Unit,
): (Song) -> Unit = {
    viewModel.toggleLikeSong(song) { _, duplicates -> onDuplicateWarning(song, duplicates.size) }
}
