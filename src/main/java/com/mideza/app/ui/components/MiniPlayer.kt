/*
 * Draws a two-row glass card bound to PlayerViewModel. The top row has the cover, title, artist
 * and the previous, play-pause and next buttons; the bottom row has the context state name and the
 * share, lyrics and queue buttons. Three StateFlows are collected, so any change of song, playing
 * flag or state name recomposes the card. Transport and share calls go straight to the view model,
 * while lyrics, queue and opening the full player are left to the caller's callbacks. With no
 * current song it returns before any layout and takes no space.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.R
import com.mideza.app.ui.theme.liquidGlassPlayer
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.viewmodel.PlayerViewModel

/**
 * Compact player above the bottom bar: the current song, the context mode name and the transport
 * controls. Tapping anywhere outside the buttons opens the full player. Renders nothing without a
 * current song.
 */
@Composable
fun MiniPlayer(
    playerViewModel: PlayerViewModel,
    onShowLyrics: () -> Unit,
    onOpenPlayer: () -> Unit,
    onOpenQueue: () -> Unit,
) {
    // The flows are collected before the null return, so the subscriptions keep running while
    // there is no song and the card appears as soon as one arrives.
    val currentSong by playerViewModel.currentSong.collectAsState()
    val isPlaying by playerViewModel.isPlaying.collectAsState()
    val stateName by playerViewModel.currentStateName.collectAsState()
    // The local val gives a non-null song for the rest of the function, including the share
    // lambda.
    val song = currentSong ?: return
    // The Context is read here because LocalContext can only be read during composition, not
    // inside the click lambda that passes it to shareSong.
    val context = LocalContext.current

    // Modifier order matters: the outer padding and the glass background come before clickable, so
    // the tap area and ripple match the card, and the inner padding that follows stays inside the
    // tap area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .liquidGlassPlayer()
            .clickable(onClick = onOpenPlayer)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SongCover(song.resolvedCoverUrl, size = 44.dp, corner = 8.dp, iconSize = 22.dp)
            Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(
                    song.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    song.artist,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Each IconButton consumes its own tap, so skipping, toggling, sharing, lyrics and
            // queue never also open the full player.
            IconButton(onClick = { playerViewModel.skipToPrevious() }, modifier = Modifier.size(36.dp), content = miniPlayerPreviousIcon)
            // Both the icon and its screen-reader label follow isPlaying: pause while playing,
            // play otherwise.
            IconButton(onClick = { playerViewModel.togglePlayPause() }, modifier = Modifier.size(40.dp)) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = stringResource(if (isPlaying) R.string.player_pause else R.string.player_play),
                    modifier = Modifier.size(26.dp),
                    tint = MidezaPrimary
                )
            }
            IconButton(onClick = { playerViewModel.skipToNext() }, modifier = Modifier.size(36.dp), content = miniPlayerNextIcon)
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) {
            // The context mode the queue was built for, e.g. "開車 · 夜間行駛".
            Surface(shape = RoundedCornerShape(10.dp), color = MidezaPrimary.copy(alpha = 0.15f)) {
                // An empty stateName leaves only the padding of the tinted pill; a long one is cut
                // to a single line with an ellipsis.
                Text(
                    stateName,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                    color = MidezaPrimary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The weighted spacer pushes the three secondary buttons to the right edge.
            Spacer(Modifier.weight(1f))
            // Shares the song captured in this composition, which is the one on screen when
            // tapped.
            IconButton(onClick = { playerViewModel.shareSong(context, song) }, modifier = Modifier.size(34.dp), content = miniPlayerShareIcon)
            IconButton(onClick = onShowLyrics, modifier = Modifier.size(34.dp), content = miniPlayerLyricsIcon)
            IconButton(onClick = onOpenQueue, modifier = Modifier.size(34.dp), content = miniPlayerQueueIcon)
        }
    }
}
