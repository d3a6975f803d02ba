/*
 * Supplies lazy-list item keys by passing each index and its lyric line to key.
 */
package com.mideza.app.ui.components

import com.mideza.app.data.model.LyricLine

internal class LyricsViewItemKey(
    val key: (Int, LyricLine) -> Any,
    val items: List<LyricLine>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
