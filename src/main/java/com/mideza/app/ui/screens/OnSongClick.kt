package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song
import com.mideza.app.ui.viewmodel.PlayerViewModel

/** Tap on a queue row: plays that queued song. */
fun onSongClick(viewModel: PlayerViewModel, song: Song) {
    playQueuedSong(viewModel, song)()
}
