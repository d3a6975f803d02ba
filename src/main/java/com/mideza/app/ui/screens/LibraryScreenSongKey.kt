/*
 * Maps a lazy-list index to the caller's key for the liked song at that position.
 */
package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song

@Suppress("unused")
internal class LibraryScreenSongKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(index, items[index])
}
