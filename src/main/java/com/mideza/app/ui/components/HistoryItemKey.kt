/*
 * Turns a list index into the key that the given function gives for the history item there.
 */
package com.mideza.app.ui.components

import com.mideza.app.data.model.RecognitionHistoryItem

class HistoryItemKey(
    private val key: (RecognitionHistoryItem) -> Any,
    private val items: List<RecognitionHistoryItem>
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
