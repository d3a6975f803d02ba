package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song

/** "曲風電台" on a favourite: starts a radio from this song. */
internal fun LibraryScreenSongRadio(
    callback: (Song) -> Unit,
    song: Song,
): (Song) -> Unit = { callback(song) }
