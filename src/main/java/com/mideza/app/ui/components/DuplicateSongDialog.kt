/*
 * Shows an alert that lists favourites matching the song being liked, each one tagged as by the
 * same or a different artist. The dialog keeps no state: every button calls back with ids taken
 * from currentSong and the listed item. It never hides itself, so the caller must remove it after
 * any callback it handles. Back, an outside tap and the cancel button all call onDismiss.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.ui.theme.liquidGlass
import com.mideza.app.ui.theme.MidezaPrimary

/**
 * Warns that a song like the one being liked is already in the favourites. "Like anyway" calls
 * onPlaySong with the target's id; "replace" on a listed duplicate calls onReplaceSong(target id,
 * duplicate id).
 */
@Composable
fun DuplicateSongDialog(
    currentSong: TargetSongInfo,
    duplicates: List<DuplicateSongItem>,
    onPlaySong: (String) -> Unit,
    onReplaceSong: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("⚠️ 已收藏相似的歌曲", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Title and artist are placed inside a fixed Chinese sentence with 《》 marks, so
                // this line does not go through string resources.
                Text(
                    "《${currentSong.title}》— ${currentSong.artist} 與您收藏中的歌曲相同或相似：",
                    style = MaterialTheme.typography.bodyMedium
                )
                // An empty duplicates list still shows the dialog, with just the sentence and the
                // two bottom buttons.
                duplicates.forEach { dup ->
                    Row(
                        modifier = Modifier.fillMaxWidth().liquidGlass(RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the text column shrink so the replace button keeps its
                        // full width; long titles and artists are cut to one line with an
                        // ellipsis.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(dup.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Only matchType "same_artist_exact" gets the same-artist label. Any
                            // other string, an unknown one included, falls to " · 不同歌手".
                            Text(
                                dup.artist + if (dup.matchType == "same_artist_exact") " · 同一歌手" else " · 不同歌手",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Each row's button captures its own dup, so the second id always belongs
                        // to the row that was tapped.
                        OutlinedButton(onClick = { onReplaceSong(currentSong.songId, dup.songId) }, shape = RoundedCornerShape(8.dp)) {
                            Text("取代此首")
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onPlaySong(currentSong.songId) },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary)
            ) {
                // This path reports only the target's id; none of the listed duplicates is passed.
                Text("仍要收藏")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        }
    )
}
