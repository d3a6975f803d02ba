/*
 * Applies contentType to the song at a lazy-list index; indexes outside items throw.
 */
package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song

class PlaylistSectionRowContentTypeAt(
    private val contentType: (Song) -> Any,
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
