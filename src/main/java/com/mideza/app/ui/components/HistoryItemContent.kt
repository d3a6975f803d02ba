/*
 * Renders one history entry, looked up by index in the given list, as a row: the song details take
 * all the width left over, and a delete button sits at the end. Taps on the row or the button go
 * to the callbacks.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mideza.app.data.model.RecognitionHistoryItem
import com.mideza.app.data.model.Song

class HistoryItemContent(
    private val items: List<RecognitionHistoryItem>,
    private val onDelete: (RecognitionHistoryItem) -> Unit,
    private val onPlay: (Song) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is used directly on items, so it must be within the list's bounds.
        val item = items[index]
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.weight(1f)
            ) {
                SimpleSongRow(
                    item.title,
                    item.artist,
                    item.coverUrl?.takeIf { it.isNotBlank() } ?: item.song?.coverUrl,
                    { item.song?.let(onPlay) }
                )
            }
            IconButton(onClick = { onDelete(item) }) {
                Icon(Icons.Default.Delete, contentDescription = "Delete")
            }
        }
    }
}
