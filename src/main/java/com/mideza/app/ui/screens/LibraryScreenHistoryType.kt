/*
 * Gives every history row a null content type, while still reading the item at that index.
 */
package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song

@Suppress("unused")
internal class LibraryScreenHistoryType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
