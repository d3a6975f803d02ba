/*
 * Draws the full-screen player from the PlayerViewModel's state flows and sends every button,
 * slider and dialog action back to that view model. Each flow is collected into composable state,
 * so any emission recomposes the parts that read it. Only the lyrics, sleep-timer and password
 * dialog toggles and the slider drag value are held locally. The layout runs top to bottom in one
 * scrolling column: header, message banners, a square cover or lyrics panel, title and artist,
 * seek slider, transport row and secondary actions. The sleep-timer, quarantine and password
 * dialogs come after that column, so they overlay it rather than scroll with it.
 */
package com.mideza.app.ui.screens

import android.app.Activity
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

import com.mideza.app.R
import com.mideza.app.ui.components.FluidVisualizerBar
import com.mideza.app.ui.components.LyricsView
import com.mideza.app.ui.components.QuarantinePromptDialog
import com.mideza.app.ui.components.SleepTimerDialog
import com.mideza.app.ui.theme.LocalIsDarkTheme
import com.mideza.app.ui.theme.MidezaError
import com.mideza.app.ui.theme.MidezaAccent
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaPrimaryLight
import com.mideza.app.ui.theme.MidezaTextPrimary
import com.mideza.app.ui.theme.MidezaTextSecondary
import com.mideza.app.ui.theme.liquidGlassPlayer
import com.mideza.app.ui.viewmodel.PlayerViewModel
import com.mideza.app.util.TimeUtil

/**
 * 全螢幕播放器：封面或歌詞、進度、播放控制、收藏與不喜歡、分享、睡眠計時與修改密碼。
 */
@Composable
fun PlayerScreen(viewModel: PlayerViewModel, onClose: () -> Unit, onShowQueue: () -> Unit) {
    val context = LocalContext.current
    val isDark = LocalIsDarkTheme.current
    // Each collectAsState ties recomposition to a view-model flow. The playback position is a
    // Float in seconds, which the slider, the time label and the lyric conversion below all rely
    // on.
    val song by viewModel.currentSong.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val isLiked by viewModel.isLiked.collectAsState()
    val position by viewModel.playbackPosition.collectAsState()
    val repeatMode by viewModel.repeatMode.collectAsState()
    val shuffle by viewModel.shuffleModeEnabled.collectAsState()
    val lyrics by viewModel.lyrics.collectAsState()
    val lyricIndex by viewModel.currentLyricIndex.collectAsState()
    val blacklistedMessage by viewModel.blacklistedMessage.collectAsState()
    val streamErrorMessage by viewModel.streamErrorMessage.collectAsState()
    val modeNotice by viewModel.modeNoticeMessage.collectAsState()
    val isModeSwitching by viewModel.isModeSwitching.collectAsState()
    val stateName by viewModel.currentStateName.collectAsState()
    val sleepTimerState by viewModel.sleepTimerState.collectAsState()
    val showQuarantinePrompt by viewModel.showQuarantinePrompt.collectAsState()

    // These toggles are remembered only in this composition, so they return to closed whenever
    // PlayerScreen leaves and re-enters composition.
    var showLyrics by remember { mutableStateOf(false) }
    var showSleepTimer by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    // Slider value while the user drags it; null follows playback.
    var dragPosition by remember { mutableStateOf<Float?>(null) }

    // The screen stays on while the full player is open.
    DisposableEffect(Unit) {
        // The safe cast yields null when the context is not an Activity, and the ?. call then
        // skips adding the flag.
        val window = (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The value returned here is the effect's disposal result, handed the same window, and it
        // runs when the player leaves composition. Keyed on Unit, the effect runs once per entry
        // rather than on every recomposition.
        KeepScreenOnDisposable(window)
    }
    // One-off messages clear themselves after a few seconds.
    LaunchedEffect(blacklistedMessage) {
        // Keyed on the message, so a new message cancels the pending delay and gets its own full 3
        // seconds. When the view model clears it to null, the restarted effect does nothing.
        if (blacklistedMessage != null) { delay(3000); viewModel.clearBlacklistedMessage() }
    }
    LaunchedEffect(streamErrorMessage) {
        // Same pattern with a 4-second delay for stream errors.
        if (streamErrorMessage != null) { delay(4000); viewModel.clearStreamErrorMessage() }
    }

    // verticalScroll lets the whole player scroll when the square artwork and the controls are
    // taller than the screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = backButtonIcon)
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The state name is cut to one line; the mode notice adds a second line only while
                // it is non-null.
                Text(stateName, color = MidezaTextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                modeNotice?.let { Text(it, color = MidezaPrimaryLight, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
            IconButton(onClick = onShowQueue, content = queueMenuIcon)
        }

        // Messages from the player: a blacklisted song and a stream that could not play.
        listOfNotNull(blacklistedMessage, streamErrorMessage).forEach { message ->
            Text(
                message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MidezaError.copy(alpha = 0.15f))
                    .padding(10.dp),
                color = MidezaError, fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(12.dp))
        // aspectRatio(1f) makes the panel a square as wide as the column, the same box for the
        // cover, the lyrics or the placeholder.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .liquidGlassPlayer(RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Copying the delegated song into a local val lets the branches below smart-cast it to
            // non-null, which a by-delegated property does not allow. The lambdas also capture
            // this snapshot's songId.
            val current = song
            // Lyrics need both the toggle and a song; with no song the placeholder icon shows even
            // if the toggle is on.
            if (showLyrics && current != null) {
                // Lyrics follow playback quickly while shown.
                DisposableEffect(Unit) {
                    // This effect sits inside the branch, so it starts when the lyrics appear. Its
                    // LyricsActiveDisposable result runs when they are hidden, when the song
                    // becomes null or when the screen closes. A song change alone keeps the branch
                    // and does not rerun it.
                    viewModel.setLyricsActive(true)
                    LyricsActiveDisposable(viewModel)
                }
                // Lyric times are in milliseconds and seekTo takes seconds: a tap on a line at
                // 83500 ms seeks to 83.5 s, and playback at 12.345 s is passed as positionMs
                // 12345. Saving an offset toasts a fixed success text, otherwise the returned
                // message or a fallback.
                LyricsView(
                    uiState = lyrics,
                    currentIndex = lyricIndex,
                    onLyricClick = { ms -> viewModel.seekTo(ms / 1000f) },
                    onRetry = { viewModel.loadLyrics(current.songId, forceRefresh = true) },
                    onRematch = { viewModel.rematchLyrics(current.songId) },
                    onSaveOffset = { offsetMs ->
                        viewModel.saveLyricsOffset(current.songId, offsetMs) { ok, message ->
                            Toast.makeText(context, if (ok) "歌詞時間已儲存" else message ?: "儲存失敗", Toast.LENGTH_SHORT).show()
                        }
                    },
                    onClose = { showLyrics = false },
                    isDark = isDark,
                    positionMs = (position * 1000).toLong()
                )
            } else if (current != null) {
                // Crop fills the square, and clip repeats the panel's 24.dp corners so the image
                // does not spill past them.
                AsyncImage(
                    model = current.resolvedCoverUrl,
                    contentDescription = current.title,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(24.dp)),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Shown when nothing is playing.
                Icon(Icons.Default.MusicNote, null, Modifier.size(96.dp), tint = MidezaPrimaryLight)
            }
        }

        Spacer(Modifier.height(16.dp))
        // Falls back to a fixed label when there is no song; the artist line then shows an empty
        // string, which keeps its row in the layout.
        Text(
            song?.title ?: "未在播放",
            color = MidezaTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Text(song?.artist ?: "", color = MidezaTextSecondary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A small spinner is shown while the view model reports a mode switch in progress.
        if (isModeSwitching) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp).size(20.dp), color = MidezaPrimary, strokeWidth = 2.dp)
        }
        FluidVisualizerBar(isPlaying = isPlaying, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))

        // Position slider, in seconds; the seek happens when the drag ends.
        val duration = (song?.durationSeconds ?: 0).toFloat().coerceAtLeast(1f)
        // Duration is coerced to at least 1 so the range is never empty: a song with 0 or no
        // duration gives the range 0..1. The value is clamped too, so a position of 200 s on a 180
        // s song draws at 180. While dragging, the thumb follows dragPosition. On release the seek
        // uses the last dragged value, and dragPosition goes back to null so the thumb follows
        // playback again.
        Slider(
            value = (dragPosition ?: position).coerceIn(0f, duration),
            onValueChange = { dragPosition = it },
            onValueChangeFinished = {
                dragPosition?.let { viewModel.seekTo(it) }
                dragPosition = null
            },
            valueRange = 0f..duration,
            colors = SliderDefaults.colors(thumbColor = MidezaPrimary, activeTrackColor = MidezaPrimary)
        )
        Row(modifier = Modifier.fillMaxWidth()) {
            // The elapsed label reads the same value as the thumb, truncated to whole seconds
            // (59.9 shows as 59). The total uses the raw duration, so an unknown one formats 0
            // rather than the slider's 1.
            Text(TimeUtil.formatDuration((dragPosition ?: position).toInt()), color = MidezaTextSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(TimeUtil.formatDuration(song?.durationSeconds ?: 0), color = MidezaTextSecondary, fontSize = 12.sp)
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cycles off → repeat all → repeat one → shuffle → off.
            IconButton(onClick = { viewModel.cyclePlaybackMode() }) {
                // Shuffle is tested first, so it wins over any repeat mode. The tint is the accent
                // whenever shuffle or either repeat mode is on, and grey only when both are off.
                val (icon, label) = when {
                    shuffle -> Icons.Default.Shuffle to "隨機播放"
                    repeatMode == Player.REPEAT_MODE_ONE -> Icons.Default.RepeatOne to "單曲循環"
                    repeatMode == Player.REPEAT_MODE_ALL -> Icons.Default.Repeat to "列表循環"
                    else -> Icons.Default.Repeat to "循環關閉"
                }
                Icon(icon, label, tint = if (shuffle || repeatMode != Player.REPEAT_MODE_OFF) MidezaPrimary else MidezaTextSecondary)
            }
            IconButton(onClick = { viewModel.skipToPrevious() }, content = previousButtonIcon)
            // The play/pause icon and its label both switch on isPlaying.
            FilledIconButton(
                onClick = { viewModel.togglePlayPause() },
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = MidezaPrimary, contentColor = Color.White)
            ) {
                Icon(
                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    stringResource(if (isPlaying) R.string.player_pause else R.string.player_play),
                    Modifier.size(36.dp)
                )
            }
            IconButton(onClick = { viewModel.skipToNext() }, content = nextButtonIcon)
            // Like, dislike and share do nothing when no song is loaded. The heart's icon, label
            // and tint follow the view model's isLiked, not a local toggle.
            IconButton(onClick = { song?.let { viewModel.likeSong(it) } }) {
                Icon(
                    if (isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    stringResource(if (isLiked) R.string.player_unlike else R.string.player_like),
                    tint = if (isLiked) MidezaAccent else MidezaTextSecondary
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().liquidGlassPlayer(RoundedCornerShape(20.dp)).padding(4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            IconButton(onClick = { song?.let { viewModel.dislikeSong(it) } }, content = dislikeButtonIcon)
            IconButton(onClick = { song?.let { viewModel.shareSong(context, it) } }) {
                Icon(Icons.Default.Share, stringResource(R.string.action_share), tint = MidezaTextSecondary)
            }
            // Switches the square panel above between cover and lyrics; the icon takes the accent
            // colour while the lyrics are shown.
            IconButton(onClick = { showLyrics = !showLyrics }) {
                Icon(Icons.AutoMirrored.Filled.Article, "歌詞", tint = if (showLyrics) MidezaPrimary else MidezaTextSecondary)
            }
            // The timer icon is highlighted while a sleep timer is active; this button only opens
            // the dialog.
            IconButton(onClick = { showSleepTimer = true }) {
                Icon(Icons.Default.Timer, "睡眠計時器", tint = if (sleepTimerState.isActive) MidezaPrimary else MidezaTextSecondary)
            }
            IconButton(onClick = { showChangePassword = true }, content = changePasswordIcon)
        }
        Spacer(Modifier.height(24.dp))
    }

    // The sleep timer's visibility is local state. The quarantine prompt's visibility is a
    // view-model flow, and all three of its actions, dismiss included, go to the view model.
    SleepTimerDialog(
        visible = showSleepTimer,
        currentState = sleepTimerState,
        onDismiss = { showSleepTimer = false },
        onSelectMinutes = { viewModel.startSleepTimer(it) },
        onSelectEndOfTrack = { viewModel.setSleepTimerEndOfTrack() },
        onCancelTimer = { viewModel.cancelSleepTimer() }
    )
    QuarantinePromptDialog(
        visible = showQuarantinePrompt,
        onNewQueue = { viewModel.handleQuarantineNewQueue() },
        onSwitchMode = { viewModel.handleQuarantineSwitchMode() },
        onDismiss = { viewModel.handleQuarantineDismiss() }
    )
    // The fields and the error are remembered inside this branch, so closing the dialog drops them
    // and each opening starts empty.
    if (showChangePassword) {
        var oldPassword by remember { mutableStateOf("") }
        var newPassword by remember { mutableStateOf("") }
        var errorText by remember { mutableStateOf<String?>(null) }
        // Save stays disabled until both fields are non-empty. On success the view model's message
        // is toasted and the dialog closes. On failure the message is shown under the fields and
        // the dialog stays open for another try.
        AlertDialog(
            onDismissRequest = { showChangePassword = false },
            title = { Text("修改密碼") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = oldPassword, onValueChange = { oldPassword = it },
                        label = { Text("目前密碼") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                    OutlinedTextField(
                        value = newPassword, onValueChange = { newPassword = it },
                        label = { Text("新密碼") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                    errorText?.let { Text(it, color = MidezaError, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.changePassword(oldPassword, newPassword) { ok, message ->
                            if (ok) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                showChangePassword = false
                            } else {
                                errorText = message
                            }
                        }
                    },
                    enabled = oldPassword.isNotEmpty() && newPassword.isNotEmpty()
                ) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = { showChangePassword = false }) { Text(stringResource(R.string.action_cancel)) }
            }
        )
    }
}
