/*
 * Adapts a per-song content-type function into an index lookup over items.
 */
package com.mideza.app.ui.screens

import com.mideza.app.data.model.Song

class SearchItemContentTypeFunction(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
