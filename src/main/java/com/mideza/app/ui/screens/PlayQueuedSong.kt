package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song
import com.mideza.app.ui.viewmodel.PlayerViewModel

/** Callback that plays the given queued song with the default options. */
internal fun playQueuedSong(
    viewModel: PlayerViewModel,
    qSong: Song,
): () -> Unit = { viewModel.playSong(qSong) }
