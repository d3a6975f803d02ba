/*
 * Turns a list index into the content type that the given function picks for the history item
 * there.
 */
package com.mideza.app.ui.components

import com.mideza.app.data.model.RecognitionHistoryItem

class HistoryItemContentType(
    private val contentType: (RecognitionHistoryItem) -> Any?,
    private val items: List<RecognitionHistoryItem>
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
