/*
 * Builds the library screen from LibraryViewModel state and hands playback, radio, share and
 * duplicate-warning actions back to the caller. A local tab index switches between liked songs and
 * playback history. The liked-songs tab adds a search field plus language and artist chip rows.
 * Both tabs feed one LazyColumn through per-tab item, key and content-type helpers. The helpers
 * and the caller use different callback shapes, so small adapter lambdas turn index-based events
 * into song-based calls. Both lists are reloaded whenever selectedContextId changes.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mideza.app.R
import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.utils.LanguageDetector
import com.mideza.app.ui.viewmodel.LibraryViewModel

/**
 * 音樂庫：「我的收藏」（搜尋、語系與歌手篩選、依序播放）與「播放紀錄」兩個分頁。
 */
@Composable
fun LibraryScreen(
    viewModel: LibraryViewModel,
    onPlaySection: (List<Song>, Song) -> Unit,
    onPlayHistory: (List<Song>, Song) -> Unit,
    onPlaySong: (Song) -> Unit,
    onStartRadio: (Song) -> Unit,
    onShare: (Song) -> Unit,
    onTriggerDuplicateWarning: (TargetSongInfo, List<DuplicateSongItem>) -> Unit,
    onBack: () -> Unit,
    selectedContextId: Int?,
) {
    // likedSongs is read directly only by onDuplicateWarning, which searches it for songs with the
    // same title.
    val likedSongs by viewModel.likedSongs.collectAsState()
    // Some flows stay as State objects instead of delegated values. The item helpers receive the
    // State itself and can read its current value when they run.
    val filteredLikedSongs = viewModel.filteredLikedSongs.collectAsState()
    val playbackHistory = viewModel.playbackHistory.collectAsState()
    val likedSongIds = viewModel.likedSongIds.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val searchQuery by viewModel.searchQuery.collectAsState()
    val selectedLang by viewModel.selectedLang.collectAsState()
    val selectedArtist = viewModel.selectedArtist.collectAsState()
    val availableLangs by viewModel.availableLangs.collectAsState()
    val availableArtists by viewModel.availableArtists.collectAsState()
    // This uses plain remember, not rememberSaveable, so the tab goes back to favorites if the
    // composable is recreated, e.g. on rotation.
    var selectedTab by remember { mutableIntStateOf(0) }

    // Reloaded whenever the screen is shown or the selected context changes.
    LaunchedEffect(selectedContextId) {
        // Both loads start from this effect, liked songs first. History takes no context id but is
        // reloaded along with it.
        viewModel.loadLikedSongs(selectedContextId)
        viewModel.loadPlaybackHistory()
    }

    // The item classes report plays as (list, index) and history taps as (song, index).
    val onPlaySeq: (List<Song>, Int) -> Unit = { songs, index ->
        songs.getOrNull(index)?.let { onPlaySection(songs, it) }
    }
    // A negative index plays just that song through onPlaySong. Any index 0 or above plays the
    // full history through onPlayHistory, passing the tapped song.
    val onHistoryClick: (Song, Int) -> Unit = { song, index ->
        if (index >= 0) onPlayHistory(playbackHistory.value, song) else onPlaySong(song)
    }
    // The like handlers report a duplicate warning as (song, count); the duplicates are the liked
    // songs of the same title, as the server finds them.
    val onDuplicateWarning: (Song, Int) -> Unit = { song, count ->
        val duplicates = likedSongs
            .filter { it.songId != song.songId && it.title.trim().equals(song.title.trim(), ignoreCase = true) }
            .take(count)
            .map {
                // The duplicates are liked songs other than the target whose trimmed titles match
                // ignoring case, cut to the reported count in list order. For example, count 1
                // with two matches keeps only the first. matchType compares artists ignoring case
                // but without trimming.
                DuplicateSongItem(
                    it.songId, it.title, it.artist, it.album, it.durationSeconds, it.coverUrl, it.source, it.isLocal,
                    matchType = if (it.artist.equals(song.artist, ignoreCase = true)) "same_artist_exact" else "different_artist"
                )
            }
        onTriggerDuplicateWarning(
            TargetSongInfo(song.songId, song.title, song.artist, song.album, song.durationSeconds, song.coverUrl, song.source, song.isLocal),
            duplicates
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Row(modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.player_back), tint = MaterialTheme.colorScheme.onBackground)
            }
            Text(
                stringResource(R.string.nav_library),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
        }

        // Tab 0 is favorites and tab 1 is history; every tab check below compares against these
        // two indexes.
        PrimaryTabRow(selectedTabIndex = selectedTab, containerColor = Color.Transparent, contentColor = MidezaPrimary) {
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text(stringResource(R.string.lib_tab_favorites)) })
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text(stringResource(R.string.lib_tab_history)) })
        }

        // The search field and both chip rows exist only on the favorites tab, so history is shown
        // unfiltered.
        if (selectedTab == 0) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { viewModel.setSearchQuery(it) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                label = { Text(stringResource(R.string.search_placeholder)) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(16.dp)
            )
            // Language chips; tapping the selected one again goes back to all languages.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each entry is a (language, count) pair. The label uses the LANG_DISPLAY name
                // when one exists and the raw code otherwise, e.g. an unmapped "xx" with 3 songs
                // reads "xx (3)".
                items(availableLangs.size) { i ->
                    val (lang, count) = availableLangs[i]
                    FilterChip(
                        selected = selectedLang == lang,
                        onClick = { viewModel.setSelectedLang(lang) },
                        label = { Text("${LanguageDetector.LANG_DISPLAY[lang] ?: lang} ($count)") },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = MidezaPrimary,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chip item is created once per LazyRow content pass, then invoked for each
                // index with the LazyItemScope as its receiver.
                val artistChip = LibraryScreenArtistChipItem(availableArtists, viewModel, selectedArtist)
                items(
                    count = availableArtists.size,
                    contentType = LibraryScreenArtistTypes({ null }, availableArtists)
                ) { i -> artistChip(this, i) }
            }
        }

        // The status line and the list below both use this tab's list, so they always agree.
        val songs = if (selectedTab == 0) filteredLikedSongs.value else playbackHistory.value
        // The spinner shows only while loading with nothing to show, and during a reload the
        // existing rows stay visible. With no rows and no load, the empty message appears instead.
        when {
            isLoading && songs.isEmpty() -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MidezaPrimary)
            }
            songs.isEmpty() -> Text(
                stringResource(if (selectedTab == 0) R.string.lib_empty_favorites else R.string.lib_empty_history),
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // The list is composed even when empty. The large bottom padding lets the last rows scroll
        // up past the lower part of the screen.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 4.dp, bottom = 220.dp)
        ) {
            if (selectedTab == 0) {
                val songItem = LibraryScreenSongItem(
                    songs, onPlaySeq, filteredLikedSongs, viewModel, onDuplicateWarning,
                    onStartRadio, onStartRadio, onShare, likedSongIds
                )
                // Keys join the song id with the index, e.g. id 42 at index 3 gives "fav_42_3".
                // This keeps keys distinct when a song is listed twice, as LazyColumn requires.
                items(
                    count = songs.size,
                    key = LibraryScreenSongKey({ i, s -> "fav_${s.songId}_$i" }, songs)::invoke,
                    contentType = LibraryScreenSongType(songs)
                ) { i -> songItem(this, i) }
            } else {
                val historyItem = LibraryScreenHistoryItem(
                    songs, onHistoryClick, playbackHistory, viewModel, onDuplicateWarning, onShare, likedSongIds
                )
                // History can hold the same song many times, and the index in the "hist_" keys
                // keeps them unique. The prefix differs from the favorites prefix, so keys from
                // the two tabs never collide.
                items(
                    count = songs.size,
                    key = LibraryScreenHistoryKey({ i, s -> "hist_${s.songId}_$i" }, songs)::invoke,
                    contentType = LibraryScreenHistoryType(songs)
                ) { i -> historyItem(this, i) }
            }
        }
    }
}
