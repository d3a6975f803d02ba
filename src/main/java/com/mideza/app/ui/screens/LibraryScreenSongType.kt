/*
 * Reports a null content type for every liked-song row after reading the item at that index.
 */
package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song

@Suppress("unused")
internal class LibraryScreenSongType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
