package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song

/** "歌手電台" on a favourite: starts the radio of this song's artist. */
internal fun LibraryScreenSongArtistRadio(
    callback: (Song) -> Unit,
    song: Song,
): (Song) -> Unit = { callback(song) }
