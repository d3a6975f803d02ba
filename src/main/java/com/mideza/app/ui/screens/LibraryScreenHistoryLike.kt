package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song
import com.mideza.app.ui.viewmodel.LibraryViewModel

/** Heart on a history entry: the same as the heart on a favourite. */
internal fun LibraryScreenHistoryLike(
    viewModel: LibraryViewModel,
    song: Song,
    onDuplicateWarning: (Song, Int) -> Unit,
): (Song) -> Unit = LibraryScreenSongLike(viewModel, song, onDuplicateWarning)
