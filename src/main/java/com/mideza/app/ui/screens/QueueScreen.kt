/*
 * Shows the player's queue as a lazy list in which each row is a shared row-content lambda beside
 * a remove button. The queue and the current song come from PlayerViewModel flows, so any change
 * to either recomposes the list. Removing and clearing go straight to the view model, and the
 * header offers a back action.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mideza.app.data.model.Song
import com.mideza.app.ui.theme.LocalIsDarkTheme
import com.mideza.app.ui.theme.MidezaTextMuted
import com.mideza.app.ui.viewmodel.PlayerViewModel

/**
 * 播放佇列：目前歌曲標示「播放中」，點選即播放，可移除單首或清空佇列。
 */
@Composable
fun QueueScreen(viewModel: PlayerViewModel, onBack: () -> Unit) {
    val queue by viewModel.queue.collectAsState()
    val currentSong by viewModel.currentSong.collectAsState()
    val isDark = LocalIsDarkTheme.current
    // With nothing playing no row is marked.
    val selected = currentSong ?: Song("", "", "", null, null, 0)
    // One lambda, built from the queue, the selected song and the theme, is reused for every row
    // and called with the item scope and the row index.
    val rowContent = SongListItemContent(queue, selected, isDark, viewModel)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The clear action is enabled only when the queue holds more than one entry.
        Row(modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backButtonIcon)
            Text(
                "播放佇列",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            // Clearing keeps the current song.
            TextButton(onClick = { viewModel.clearQueue() }, enabled = queue.size > 1) { Text("清空佇列") }
        }

        // The empty message is drawn above the list, which then has zero items.
        if (queue.isEmpty()) {
            Text("佇列是空的", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, end = 4.dp, bottom = 24.dp)
        ) {
            // Keys join the songId and the index, so the same song queued twice gets distinct keys
            // such as abc_0 and abc_3. Removing an earlier entry shifts the later indexes and with
            // them their keys.
            items(
                count = queue.size,
                key = indexedItemKey(queue) { i, song -> "${(song as Song).songId}_$i" },
                contentType = indexedItemContentType(queue)
            ) { index ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The row content takes all the width left beside the fixed-size remove
                    // button.
                    Box(modifier = Modifier.weight(1f)) { rowContent(this@items, index) }
                    // Removal passes the song at this index to the view model, and the button's
                    // description names that song's title for accessibility.
                    IconButton(onClick = { viewModel.removeFromQueue(queue[index]) }) {
                        Icon(Icons.Default.Close, "移除 ${queue[index].title}", Modifier.size(20.dp), tint = MidezaTextMuted)
                    }
                }
            }
        }
    }
}
