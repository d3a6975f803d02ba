package com.mideza.app.ui.components

import com.mideza.app.data.model.LyricLine

internal class LyricsViewItemContentType(
    val items: List<LyricLine>,
) : Function1<Int, Any?> {
    /**
     * An index outside items still throws here, even though the result is always null.
     */
    override fun invoke(index: Int): Any? {
        // The item is still looked up, but all lines share the same (null) content type.
        items[index]
        return null
    }

}
