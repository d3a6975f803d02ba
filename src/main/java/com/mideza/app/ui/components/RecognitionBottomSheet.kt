/*
 * Drives one recognition attempt from a ViewModel's state and lists earlier results below it.
 * Every start or retry goes through start, which requests the microphone permission. On grant it
 * pauses playback and calls startListening, and on denial it reports the refusal to the ViewModel.
 * The sheet then recomposes from the state flow through Idle, Listening, Recognizing and then
 * Matched, NoMatch or Error. The history flow feeds a keyed list of past results. Playing, liking,
 * sharing and searching are passed up as callbacks, and the sheet does not change the queue
 * itself.
 */
package com.mideza.app.ui.components

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mideza.app.R
import com.mideza.app.data.model.Song
import com.mideza.app.ui.theme.LiquidGlassCard
import com.mideza.app.ui.theme.liquidGlass
import com.mideza.app.ui.theme.MidezaAccent
import com.mideza.app.ui.theme.MidezaError
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaPrimaryGlow
import com.mideza.app.ui.theme.MidezaTextMuted
import com.mideza.app.ui.viewmodel.RecognitionUiState
import com.mideza.app.ui.viewmodel.RecognitionViewModel

/**
 * Song recognition sheet: tap to record ~10 s, then the match (or no match / error) and the
 * recent history. Recording needs RECORD_AUDIO, asked for at each start; playback is paused first.
 */
@Composable
fun RecognitionBottomSheet(
    viewModel: RecognitionViewModel,
    likedSongIds: Set<String>,
    onDismiss: () -> Unit,
    onPausePlayback: () -> Unit,
    onPlaySong: (Song) -> Unit,
    onPlayNext: (Song) -> Unit,
    onToggleLike: (Song) -> Unit,
    onShareSong: (Song) -> Unit,
    onSearchQuery: (String) -> Unit,
) {
    // Both flows are collected as Compose state, so each new emission recomposes the sheet.
    val state by viewModel.state.collectAsState()
    val history by viewModel.history.collectAsState()
    // skipPartiallyExpanded makes the sheet open straight at full height rather than stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on Unit, so history loads once each time the sheet enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadHistory() }

    // An already granted permission answers at once, without a dialog.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Pausing comes before startListening, so playback is already stopped when recording
            // begins.
            onPausePlayback()
            viewModel.startListening()
        } else {
            // Denial is handed to the ViewModel, which owns the resulting state. The sheet shows
            // whatever state comes back.
            viewModel.onPermissionDenied()
        }
    }
    // The Idle tap and every retry button share this one lambda, so each new attempt requests the
    // permission again before recording.
    val start = { permissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        // The sheet draws its own handle: the slot's handle gets a tooltip whose popup keeps
        // requesting frames once shown.
        dragHandle = null,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 32 by 4 dp pill stands in for the drag handle turned off above.
                    Box(
                        Modifier
                            .padding(vertical = 10.dp)
                            .size(width = 32.dp, height = 4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(MidezaTextMuted),
                    )
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.recognize_title),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        IconButton(onClick = onDismiss, content = RecognitionBottomSheetSingletons.closeIcon)
                    }
                }
            }

            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Binding the state to s lets each branch read its own fields, such as level,
                    // progress, response and message, through a smart cast.
                    when (val s = state) {
                        RecognitionUiState.Idle -> {
                            Column(
                                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = start).padding(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Box(
                                    modifier = Modifier.size(120.dp).clip(CircleShape).background(MidezaPrimary),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(Icons.Filled.Mic, contentDescription = null, modifier = Modifier.size(56.dp))
                                }
                                Spacer(Modifier.height(12.dp))
                                Text(stringResource(R.string.recognize_tap_to_start), fontWeight = FontWeight.SemiBold)
                            }
                            Text(stringResource(R.string.recognize_hint), color = MidezaTextMuted, fontSize = 13.sp)
                        }

                        is RecognitionUiState.Listening -> {
                            // The glow around the mic grows with the input level.
                            Box(modifier = Modifier.size(160.dp), contentAlignment = Alignment.Center) {
                                // The glow diameter is 120 dp + 40 dp × level. At level 0 it is
                                // 120 dp, hidden behind the mic disc. At 0.5 it is 140 dp, and at
                                // 1 it is 160 dp, filling the outer box.
                                Box(
                                    modifier = Modifier
                                        .size(120.dp + 40.dp * s.level)
                                        .clip(CircleShape)
                                        .background(MidezaPrimaryGlow),
                                )
                                Box(
                                    modifier = Modifier.size(120.dp).clip(CircleShape).background(MidezaPrimary),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(Icons.Filled.Mic, contentDescription = null, modifier = Modifier.size(56.dp))
                                }
                            }
                            Text(stringResource(R.string.recognize_listening), fontWeight = FontWeight.SemiBold)
                            // The lambda form reads s.progress when the bar draws, so the bar
                            // follows each new Listening state.
                            LinearProgressIndicator(progress = { s.progress }, modifier = Modifier.fillMaxWidth())
                        }

                        RecognitionUiState.Recognizing -> {
                            CircularProgressIndicator(color = MidezaPrimary)
                            Text(stringResource(R.string.recognize_matching), fontWeight = FontWeight.SemiBold)
                        }

                        is RecognitionUiState.Matched -> {
                            val response = s.response
                            // Matched always carries a recognized track (RecognitionViewModel).
                            val track = response.recognized!!
                            val song = response.song
                            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // The recognized track's cover wins unless it is null or
                                    // blank, and then the catalogue song's cover is used. For
                                    // example, coverUrl "" with a song present gives
                                    // song.resolvedCoverUrl. With no song, the model is null.
                                    AsyncImage(
                                        model = track.coverUrl?.takeIf { it.isNotBlank() } ?: song?.resolvedCoverUrl,
                                        contentDescription = null,
                                        modifier = Modifier.size(88.dp).clip(RoundedCornerShape(12.dp)),
                                        contentScale = ContentScale.Crop,
                                    )
                                    Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                                        Text(track.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                        Text(track.artist, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        // Album is optional. A null or blank album leaves no empty
                                        // line under the artist.
                                        if (!track.album.isNullOrBlank()) {
                                            Text(track.album, color = MidezaTextMuted, fontSize = 12.sp)
                                        }
                                        // The local badge appears when either flag marks the song
                                        // as local, whether isLocal or a source of "local".
                                        if (song != null && (song.isLocal || song.source == "local")) {
                                            Surface(shape = RoundedCornerShape(6.dp), color = MidezaPrimaryGlow) {
                                                Box(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
                                                    RecognitionBottomSheetSingletons.localBadgeText()
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (song != null) {
                                // The catalogue song the clip matched, with its actions.
                                SimpleSongRow(song.title, song.artist, song.resolvedCoverUrl, { onPlaySong(song) })
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Button(onClick = { onPlaySong(song) }, content = RecognitionBottomSheetSingletons.playButtonContent)
                                    OutlinedButton(onClick = { onPlayNext(song) }, content = RecognitionBottomSheetSingletons.playNextButtonContent)
                                    Spacer(Modifier.weight(1f))
                                    // Whether the song is liked is read from the likedSongIds
                                    // passed in. After onToggleLike, the heart changes only once
                                    // the caller passes an updated set.
                                    val liked = song.songId in likedSongIds
                                    IconButton(onClick = { onToggleLike(song) }) {
                                        Icon(
                                            if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                            contentDescription = stringResource(R.string.recognize_like),
                                            tint = if (liked) MidezaAccent else MidezaTextMuted,
                                        )
                                    }
                                    IconButton(onClick = { onShareSong(song) }) {
                                        Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.action_share), tint = MidezaTextMuted)
                                    }
                                }
                            } else {
                                // Shown when the match has no playable catalogue song. The search
                                // and retry row below is still offered.
                                Text(stringResource(R.string.recognize_not_playable), color = MidezaTextMuted, textAlign = TextAlign.Center)
                            }

                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                OutlinedButton(
                                    onClick = { onSearchQuery("${track.title} ${track.artist}") },
                                    content = RecognitionBottomSheetSingletons.searchByNameButtonContent,
                                )
                                TextButton(onClick = start, content = RecognitionBottomSheetSingletons.retryTextButtonContent)
                            }

                            // A null candidates list is treated as empty, so the other-versions
                            // heading appears only when at least one candidate exists.
                            val candidates = response.candidates.orEmpty()
                            if (candidates.isNotEmpty()) {
                                Text(
                                    stringResource(R.string.recognize_other_versions),
                                    modifier = Modifier.fillMaxWidth(),
                                    fontWeight = FontWeight.SemiBold,
                                )
                                candidates.forEach { other ->
                                    SimpleSongRow(other.title, other.artist, other.resolvedCoverUrl, { onPlaySong(other) })
                                }
                            }
                        }

                        is RecognitionUiState.NoMatch -> {
                            Text(s.message, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Cancel calls reset on the ViewModel without recording, while the
                                // button beside it starts a fresh attempt through start.
                                TextButton(onClick = viewModel::reset, content = RecognitionBottomSheetSingletons.cancelButtonContent)
                                Button(onClick = start, content = RecognitionBottomSheetSingletons.noMatchRetryButtonContent)
                            }
                        }

                        is RecognitionUiState.Error -> {
                            Text(s.message, color = MidezaError, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton(onClick = viewModel::reset, content = RecognitionBottomSheetSingletons.cancelButtonContent)
                                // The Error branch has the same layout as NoMatch. Only the
                                // message colour and the retry label content differ.
                                Button(onClick = start, content = RecognitionBottomSheetSingletons.errorRetryButtonContent)
                            }
                        }
                    }
                }
            }

            // Both the heading and the rows are left out when history is empty, so no empty
            // section shows.
            if (history.isNotEmpty()) {
                item {
                    Text(
                        stringResource(R.string.recognize_recent),
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // row is built once per composition from the current history, deleteHistory and
                // onPlaySong. Each item invokes it with its items scope and index.
                val row = HistoryItemContent(history, viewModel::deleteHistory, onPlaySong)
                // Keys come from historyId, so after a delete the remaining rows keep their item
                // state. historyId values must be unique, since LazyColumn rejects duplicate keys.
                items(
                    count = history.size,
                    key = HistoryItemKey({ it.historyId }, history)::invoke,
                    contentType = HistoryItemContentType(HistoryItemNoContentType::invoke, history)::invoke,
                ) { index ->
                    Box(Modifier.padding(vertical = 4.dp).liquidGlass(RoundedCornerShape(12.dp))) {
                        row(this@items, index)
                    }
                }
            }
            // Trailing space so the last history row is not flush with the bottom of the sheet.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
