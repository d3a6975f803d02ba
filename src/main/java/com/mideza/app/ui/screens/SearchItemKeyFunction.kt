/*
 * Turns a per-song key function into a per-index key over items.
 */
package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song

class SearchItemKeyFunction(private val key: (Song) -> Any, private val items: List<Song>) :
    (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
