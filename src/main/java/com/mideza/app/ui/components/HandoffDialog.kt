/*
 * Builds a three-button alert from a PlaybackState that another device saved. It shows the song,
 * the device name when one is known and the saved position. The state is only read, never changed;
 * the callbacks decide what happens and whether the dialog closes. The button contents are shared
 * top-level lambdas, so they stay the same instances on every recomposition.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mideza.app.R
import com.mideza.app.data.model.PlaybackState
import com.mideza.app.util.TimeUtil
import com.mideza.app.ui.theme.MidezaPrimary

/**
 * Offers the playback another device saved: continue it here (onConfirm), keep what this device
 * played last (onRestore), or ignore it (onDismiss, also on back or an outside tap).
 */
@Composable
fun HandoffDialog(
    playbackState: PlaybackState,
    onConfirm: () -> Unit,
    onRestore: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The remote state may lack title or artist; the song id is the last resort.
    val title = playbackState.title?.takeIf { it.isNotBlank() } ?: playbackState.songId
    // A null artist becomes an empty string, and the blank check below then leaves out the dash.
    val artist = playbackState.artist.orEmpty()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(R.string.handoff_title),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // E.g. title "Song" with artist "A" gives "<label>：Song — A", while a blank artist
                // gives "<label>：Song". The full-width colon matches the Chinese labels.
                Text(
                    "${stringResource(R.string.handoff_song_label)}：$title" + if (artist.isNotBlank()) " — $artist" else "",
                    style = MaterialTheme.typography.bodyMedium
                )
                // The device line appears only when deviceName is present and not blank.
                playbackState.deviceName?.takeIf { it.isNotBlank() }?.let {
                    Text("裝置：$it", style = MaterialTheme.typography.bodyMedium)
                }
                // The position goes through TimeUtil.formatSeconds; the dialog neither seeks nor
                // checks it.
                Text(
                    "${stringResource(R.string.handoff_position_label)}：${TimeUtil.formatSeconds(playbackState.positionSeconds)}",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onConfirm,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary),
                content = continueRemoteButtonContent
            )
        },
        dismissButton = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Keep-local comes before ignore, both in the dismiss slot, so the continue button
                // stays the only filled one.
                TextButton(onClick = onRestore, content = keepLocalButtonContent)
                TextButton(onClick = onDismiss, content = ignoreButtonContent)
            }
        }
    )
}
