/*
 * Shows a pending shared song with its cover, title and artist, and offers three ways to use it.
 * Each button only invokes its callback. The dialog closes only when the caller stops composing
 * it, so each handler should also clear the pending share if the dialog is to go away.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.R
import com.mideza.app.data.model.Song
import com.mideza.app.ui.theme.MidezaPrimary

/**
 * A song received through a share code: play it now, play it next, add it to the end of the
 * queue, or leave it.
 */
@Composable
fun PendingShareDialog(
    song: Song,
    onPlay: () -> Unit,
    onPlayNext: () -> Unit,
    onAddToQueue: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside, pressing back and the cancel text button in the confirm slot all call
    // onDismiss, so the caller handles all three the same way.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🎁 收到分享的歌曲", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The cover, then a weighted column, so the text takes the width left beside the
                // 56 dp cover.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SongCover(song.resolvedCoverUrl, size = 56.dp, corner = 10.dp, iconSize = 26.dp)
                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                        // Title and artist are cut to one line each with an ellipsis, so a long
                        // name cannot push the action buttons down.
                        Text(song.title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(song.artist, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Only play-now is a filled button in the primary colour. Play-next and
                // add-to-queue are outlined, as lesser choices.
                Button(
                    onClick = onPlay,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary)
                ) { Text("立即播放") }
                OutlinedButton(onClick = onPlayNext, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Text("設為下一首")
                }
                // Adds the song at the end of the queue, whereas onPlayNext places it right after
                // the current track.
                OutlinedButton(onClick = onAddToQueue, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
                    Text("加入佇列尾端")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        }
    )
}
