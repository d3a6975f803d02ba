/*
 * Builds the home feed from two view models: HomeViewModel supplies playlist sections, liked song
 * ids and the loading flag, and PlayerViewModel supplies the context mode, its state and any
 * fatigue prompt. The homepage is reloaded whenever the player's mode or state changes, on pull to
 * refresh, and after a fatigue option or a new mode is chosen. Each section is drawn as a
 * horizontal row of compact song cards. Tapping a card passes the whole section and the tapped
 * song to the caller. A long press stores the song in local state, which opens a
 * share/like/dislike dialog. A floating bar at the top opens a bottom sheet where the user picks a
 * context mode or world radio, and each choice is reported to PlayerViewModel.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mideza.app.R
import com.mideza.app.data.model.FatigueOption
import com.mideza.app.data.model.PlaylistSection
import com.mideza.app.data.model.PreferencePrompt
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.ui.components.ContextModeBottomSheet
import com.mideza.app.ui.components.FatigueReminderBanner
import com.mideza.app.ui.theme.MidezaAccent
import com.mideza.app.ui.theme.MidezaAccentGradient
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.LiquidGlassCard
import com.mideza.app.ui.theme.liquidGlass
import com.mideza.app.ui.viewmodel.HomeViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel

/**
 * Home screen entry point. A null currentMode means the normal (no-context) feed, and the string
 * "world_radio" is treated as its own mode with dedicated texts and icons throughout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    playerViewModel: PlayerViewModel,
    onSectionSongClick: (List<Song>, Song) -> Unit,
    onNavigateToSearch: () -> Unit,
    onNavigateToColdStart: (Int, String) -> Unit,
    onShareSong: ((Song) -> Unit)? = null,
) {
    // Each collectAsState turns a view-model stream into Compose state, so any emission recomposes
    // the parts of the screen that read it.
    val personalPlaylists by viewModel.personalPlaylists.collectAsState()
    val fixedPlaylists by viewModel.fixedPlaylists.collectAsState()
    val likedSongIds by viewModel.likedSongIds.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // Mode and state come from the player rather than from HomeViewModel, so the feed follows
    // whatever context the player is in, even if it was changed elsewhere.
    val currentMode by playerViewModel.currentMode.collectAsState()
    val currentState by playerViewModel.currentState.collectAsState()
    val currentStateName by playerViewModel.currentStateName.collectAsState()
    val availableModes by playerViewModel.availableModes.collectAsState()
    val fatiguePrompt by playerViewModel.fatiguePrompt.collectAsState()

    // Plain remember keeps these across recompositions but not across configuration changes. A
    // rotation therefore closes an open sheet or dialog.
    var showContextSheet by remember { mutableStateOf(false) }
    var selectedSong by remember { mutableStateOf<Song?>(null) }

    // Holds the gesture state of the pull-to-refresh container; the refreshing flag itself comes
    // from isLoading.
    val pullToRefreshState = rememberPullToRefreshState()

    // The effect is keyed on both values, so it runs once on first composition and again each time
    // either the mode or the state changes, for example when the player switches from normal to a
    // context mode.
    LaunchedEffect(currentMode, currentState) {
        viewModel.loadHomepage(currentMode, currentState)
    }

    // Binding isRefreshing to the view model's isLoading makes the pull indicator stay until that
    // load finishes, rather than stopping as soon as the gesture ends. A manual refresh reuses the
    // current mode and state.
    PullToRefreshBox(
        isRefreshing = isLoading,
        onRefresh = { viewModel.loadHomepage(currentMode, currentState) },
        state = pullToRefreshState,
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The 96dp top padding keeps the first items from starting under the floating context
            // bar that is drawn over the list in the same Box.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 96.dp, bottom = 220.dp)
            ) {
                // Fatigue Reminder Banner
                fatiguePrompt?.let { data ->
                    item {
                        // This item only exists while fatiguePrompt is non-null. Picking an option
                        // records it with the player and reloads the feed at once with
                        // option.state while keeping the current mode, so the feed changes without
                        // waiting for the player's state to come back through the flow.
                        FatigueReminderBanner(
                            visible = true,
                            title = data.title,
                            message = data.message,
                            options = data.options,
                            onOptionSelected = { option: FatigueOption ->
                                playerViewModel.selectFatigueOption(option)
                                viewModel.loadHomepage(currentMode, option.state)
                            },
                            onDismiss = { playerViewModel.dismissFatiguePrompt() }
                        )
                    }
                }

                // Section title
                item {
                    // The heading switches between context and curated wording depending only on
                    // whether any mode is active.
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(
                            text = if (currentMode != null) stringResource(R.string.home_context_recommend) else stringResource(R.string.home_curated_for_you),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 22.sp, fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = when {
                                // Order matters in this when: world_radio is also non-null, so
                                // checking it after the generic branch would show the "filter
                                // applied" subtitle for radio.
                                currentMode == "world_radio" -> stringResource(R.string.world_radio_subtitle)
                                currentMode != null -> stringResource(R.string.home_context_filter_applied)
                                else -> stringResource(R.string.home_realtime_recommend)
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                    }
                }

                // Render Personal Playlists
                if (personalPlaylists.isNotEmpty()) {
                    // Recommendation separator (normal mode or world radio)
                    if (currentMode == null || currentMode == "world_radio") {
                        // The "recommended for you" separator appears only in normal mode or world
                        // radio. In other context modes the personal sections follow the heading
                        // directly.
                        item {
                            Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(4.dp, 16.dp).clip(RoundedCornerShape(2.dp)).background(MidezaAccentGradient))
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = if (currentMode == "world_radio") "🌍 ${stringResource(R.string.world_radio_recommend)}" else stringResource(R.string.home_recommend_for_you),
                                    color = MaterialTheme.colorScheme.onBackground, fontSize = 17.sp, fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                    // Every row gets the same setter for selectedSong, so a long press in any
                    // section opens the single dialog below.
                    items(personalPlaylists) { section ->
                        PlaylistSectionRow(section, onSectionSongClick, { selectedSong = it })
                    }
                }

                // Render Fixed Playlists
                if (fixedPlaylists.isNotEmpty()) {
                    // A lone spacer item separates the fixed sections from the personal ones. It
                    // is added only when fixed sections exist.
                    item {
                        Spacer(Modifier.height(8.dp))
                    }
                    items(fixedPlaylists) { section ->
                        PlaylistSectionRow(section, onSectionSongClick, { selectedSong = it })
                    }
                }
            }

            // Floating context mode bar
            LiquidGlassCard(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                    .align(Alignment.TopCenter)
                    .clickable { showContextSheet = true },
                shape = RoundedCornerShape(16.dp),
                isHighlight = currentMode != null
            ) {
                // The clickable modifier on the surrounding card makes the whole bar open the
                // sheet. isHighlight marks the bar whenever any mode, world radio included, is
                // active.
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Icon fallback chain: world radio gets a globe. Any other mode uses the icon
                    // of the matching entry in availableModes. A non-null mode that is missing
                    // from that list gets a target. Normal mode gets the network globe.
                    Text(
                        text = when {
                            currentMode == "world_radio" -> "🌍"
                            else -> availableModes.find { it.mode == currentMode }?.icon ?: if (currentMode != null) "🎯" else "🌐"
                        },
                        fontSize = 24.sp
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = when {
                                currentMode == "world_radio" -> stringResource(R.string.world_radio_title)
                                // Shows the mode's display name (or the raw mode id if it is not
                                // in availableModes), then the state's display name (or the raw
                                // state). For example, mode "focus" with no match and state name
                                // null with state "deep" gives "focus · deep".
                                currentMode != null -> (availableModes.find { it.mode == currentMode }?.name ?: currentMode) + " · " + (currentStateName ?: currentState)
                                else -> stringResource(R.string.context_mode_normal)
                            },
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                            color = if (currentMode != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                        )
                        Text(
                            text = when {
                                currentMode == "world_radio" -> stringResource(R.string.context_desc_world_radio)
                                currentMode != null -> stringResource(R.string.context_desc_active)
                                else -> stringResource(R.string.context_desc_inactive)
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // The "switch" pill has no click handler of its own; taps on it reach the
                    // card's clickable and open the sheet. Its colours only reflect whether a mode
                    // is active.
                    Surface(shape = RoundedCornerShape(20.dp), color = if (currentMode != null) MidezaPrimary else MaterialTheme.colorScheme.surfaceVariant) {
                        Text(stringResource(R.string.context_switch), Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (currentMode != null) Color.White else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                    }
                }
            }
        }

        // Long press action dialog
        selectedSong?.let { song ->
            val isLiked = likedSongIds.contains(song.songId)
            // The dialog is shown while selectedSong is set, and every button and the dismiss
            // request clear it. isLiked is read at composition, so the labels show the state
            // before the tap.
            AlertDialog(
                onDismissRequest = { selectedSong = null },
                title = { Text(song.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                text = { Text(song.artist, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                confirmButton = {
                    Row(verticalAlignment = Alignment.Top) {
                        // The share button is only added when the caller passed onShareSong, and
                        // the dialog closes right after the song is handed over.
                        onShareSong?.let {
                            TextButton(onClick = { it(song); selectedSong = null }) { Text(stringResource(R.string.action_share)) }
                            Spacer(Modifier.width(8.dp))
                        }
                        // Like/unlike sends the current mode and state along with two callbacks. A
                        // duplicate warning or a preference prompt from the like is then routed to
                        // PlayerViewModel. The dialog closes immediately without waiting for the
                        // toggle to finish.
                        TextButton(onClick = {
                            viewModel.toggleLikeSong(
                                song,
                                currentMode,
                                currentState,
                                { target: TargetSongInfo, dups -> playerViewModel.triggerDuplicateWarning(target, dups) },
                                { prompt: PreferencePrompt -> playerViewModel.triggerPreferencePrompt(prompt) }
                            )
                            selectedSong = null
                        }) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The icon, its tint and the label all switch on isLiked, so the
                                // same button acts as like or unlike.
                                Icon(if (isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder, null, Modifier.size(16.dp),
                                    tint = if (isLiked) MidezaAccent else MaterialTheme.colorScheme.onSurfaceVariant)
                                Spacer(Modifier.width(4.dp))
                                Text(if (isLiked) stringResource(R.string.player_unlike) else stringResource(R.string.player_like),
                                    color = if (isLiked) MidezaAccent else MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = { viewModel.dislikeSong(song.songId, currentMode, currentState); selectedSong = null }) {
                        // Dislike sits in the dialog's dismiss slot. Its click passes only the
                        // song id with the current mode and state, then closes the dialog.
                        Text(stringResource(R.string.player_dislike))

                    }
                },
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                titleContentColor = MaterialTheme.colorScheme.onSurface,
                textContentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Loading Overlay
        if (isLoading && personalPlaylists.isEmpty() && fixedPlaylists.isEmpty()) {
            // The centered spinner appears only when loading with both lists empty, that is, on a
            // first load. A refresh over existing sections shows just the pull indicator.
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = MidezaPrimary)
        }
    }

    // Context Mode Selector BottomSheet
    if (showContextSheet) {
        // The sheet sits outside the refresh container so it overlays the whole screen. Choosing a
        // mode tells the player and loads the feed with the chosen mode and state directly.
        // Choosing world radio only starts the radio, so its feed reload depends on the
        // LaunchedEffect above running when the player's mode or state changes.
        ContextModeBottomSheet(
            modes = availableModes,
            currentMode = currentMode,
            currentState = currentState,
            onSelectMode = { mode, state, name ->
                playerViewModel.switchContextMode(mode, state, name)
                viewModel.loadHomepage(mode, state)
                showContextSheet = false
            },
            onSelectWorldRadio = {
                playerViewModel.startWorldDiscoveryRadio()
                showContextSheet = false
            },
            onDismiss = { showContextSheet = false }
        )
    }
}

/**
 * Draws one section as a heading above a horizontal lazy list of song cards.
 */
@Composable
fun PlaylistSectionRow(
    section: PlaylistSection,
    onSectionSongClick: (List<Song>, Song) -> Unit,
    onSongLongClick: (Song) -> Unit
) {
    Column(
        modifier = Modifier.padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Known section ids map to localized string resources. Any other id falls back to the
        // title carried by the section data, so server-defined sections still get a heading.
        Text(
            text = when (section.id) {
                "general_discovery" -> stringResource(R.string.section_general_discovery)
                "discoveries" -> stringResource(R.string.section_discoveries)
                "world_recent_favorites" -> stringResource(R.string.section_world_recent_favorites)
                "hot" -> stringResource(R.string.section_hot)
                "pop" -> stringResource(R.string.section_pop)
                "cafe" -> stringResource(R.string.section_cafe)
                "rock" -> stringResource(R.string.section_rock)
                "chill" -> stringResource(R.string.section_chill)
                "workout" -> stringResource(R.string.section_workout)
                "recent_favorites" -> stringResource(R.string.section_recent_favorites)
                "forgotten" -> stringResource(R.string.section_forgotten)
                else -> section.title
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A tap passes the full section list together with the song, letting the caller treat
            // the section as the play context. A long press passes just the song.
            items(section.songs) { song ->
                SongCardCompact(
                    song = song,
                    onClick = { onSectionSongClick(section.songs, song) },
                    onLongClick = { onSongLongClick(song) }
                )
            }
        }
    }
}

/**
 * A fixed-width card showing a cover image or placeholder, a title and an artist, with separate
 * tap and long-press actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SongCardCompact(
    song: Song,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // The modifier order matters. Clickable comes before padding, so the touch area covers the
    // padding too. A 128dp width minus 8dp padding on each side leaves exactly the 112dp used by
    // the cover square.
    Box(
        modifier = Modifier
            .width(128.dp)
            .liquidGlass(RoundedCornerShape(14.dp), 1.dp)
            .combinedClickable(
                onClick = onClick,
                onLongClick = onLongClick
            )
            .padding(8.dp)
    ) {
        Column {
            // Cover / Placeholder
            Box(
                modifier = Modifier
                    .size(112.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            ) {
                // An empty cover URL skips image loading and shows the music-note placeholder.
                // LocalContext is only read in the branch that builds the image request.
                val coverUrl = song.resolvedCoverUrl
                if (coverUrl.isNotEmpty()) {
                    val context = LocalContext.current
                    // Crop fills the rounded square without letterboxing, and the crossfade
                    // smooths the swap from the surfaceVariant background to the loaded image.
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(coverUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        Icons.Default.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(32.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Title and artist are limited to one line with an ellipsis, so long names cannot
            // change the card's height and every card in the row stays the same size.
            Text(
                text = song.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = song.artist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
