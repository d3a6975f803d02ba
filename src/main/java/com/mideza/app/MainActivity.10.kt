package com.mideza.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.mideza.app.data.api.VersionResponse
import com.mideza.app.data.model.LyricsUiState
import com.mideza.app.data.model.PlaybackState
import com.mideza.app.data.model.PreferencePrompt
import com.mideza.app.data.model.Song
import com.mideza.app.ui.components.ShareDialogData
import com.mideza.app.ui.components.VersionReleaseInfo
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private val navigateToPlayer = mutableStateOf(false)
    private val incomingShareCode = mutableStateOf<String?>(null)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent makes later intent reads see this intent rather than the one
        // that first launched the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun toggleLyricsPanel(model: PlayerViewModel, lyricsOpenState: MutableState<Boolean>) {
        // The panel flag and the model's lyrics-active state are flipped together so they stay in
        // step.
        val newValue = !isLyricsOpen(lyricsOpenState)
        setLyricsOpen(lyricsOpenState, newValue)
        model.setLyricsActive(newValue)
    }

    private fun navigateToQueueIfNeeded(currentRoute: String?, controller: NavHostController) {
        // Skipping navigation when already on the queue avoids stacking a second queue entry.
        if (currentRoute != "queue") {
            controller.navigate("queue")
        }
    }

    @Composable
    private fun RowScope.NavigationItems(
        currentDestination: NavDestination?,
        navController: NavHostController
    ) {
        val items = listOf(
            Triple("home", stringResource(R.string.nav_home), Icons.Filled.Home),
            Triple("search", stringResource(R.string.nav_search), Icons.Filled.Search),
            Triple("library", stringResource(R.string.nav_library), Icons.Filled.LibraryMusic),
            Triple("settings", stringResource(R.string.nav_settings), Icons.Filled.Settings)
        )
        items.forEach { (route, label, icon) ->
            val selected = currentDestination?.hierarchy?.any {
                it.route == route
            } ?: false
            val itemColors = NavigationBarItemDefaults.colors(
                selectedIconColor = MidezaPrimary,
                selectedTextColor = MidezaPrimary,
                indicatorColor = MidezaPrimary.copy(alpha = 0.2f),
                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Keyed on controller and route so the click lambda is reused across recompositions
            // instead of rebuilt.
            val onClickAction = remember(navController, route) { { navigateTo(navController, route) } }
            val iconContent: @Composable () -> Unit = { Icon(icon, contentDescription = label) }
            val labelContent: @Composable () -> Unit = { Text(label) }
            NavigationBarItem(
                selected = selected,
                onClick = onClickAction,
                icon = iconContent,
                label = labelContent,
                colors = itemColors,
            )
        }
    }

    // Leaves the full-screen player first so the tab opens on top of the start destination.
    private fun navigateTo(navController: NavHostController, route: String) {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        if (currentRoute == "player") {
            navController.popBackStack()
        }
        navController.navigate(route) {
            // Popping to the start destination with saved state keeps one copy of each tab on the
            // back stack and restores its screen on return.
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            // Reselecting the current tab does not push a second copy of it.
            launchSingleTop = true
            restoreState = true
        }
    }

    private fun seekTo(model: PlayerViewModel, position: Long) {
        // Positions arrive in milliseconds and the model takes seconds as a float, so 90500
        // becomes 90.5.
        model.seekTo(position / 1000f)
    }

    private fun loadLyricsFor(songState: State<Song?>, model: PlayerViewModel) {
        // Nothing is loaded when no song is current.
        songState.value?.let { model.loadLyrics(it.songId) }
    }

    private fun rematchLyricsFor(songState: State<Song?>, model: PlayerViewModel) {
        songState.value?.let { model.rematchLyrics(it.songId) }
    }

    private fun closeLyrics(model: PlayerViewModel, lyricsOpenState: MutableState<Boolean>) {
        setLyricsOpen(lyricsOpenState, false)
        model.setLyricsActive(false)
    }

    private fun downloadUpdate(
        scope: CoroutineScope,
        latestVersion: MutableState<VersionResponse?>,
        isDownloading: MutableState<Boolean>,
        context: Context,
        errorMessage: MutableState<String?>
    ) {
        // Without a known latest version, the fixed relative path is used as the download
        // location.
        val downloadUrl = latestVersion.value?.downloadUrl ?: "/mideza/mideza-last.apk"
        // The flag is raised before the coroutine starts so the UI shows the download as running
        // at once; downloadApk receives the flag too.
        setDownloading(isDownloading, true)
        scope.launch {
            downloadApk(context, downloadUrl, errorMessage, isDownloading)
        }
    }

    private fun dismissVersion(latestVersion: MutableState<VersionResponse?>) {
        setLatestVersion(latestVersion, null)
    }

    // Share dialog helpers
    private fun dismissShareDialog(model: PlayerViewModel) {
        model.dismissShareDialog()
    }
    private fun playShareSong(model: PlayerViewModel, shareSongState: State<Song?>) {
        // These share actions expect a pending share song; a null value throws here.
        shareSongState.value!!.let { model.playSong(it, 0f, false) }
    }
    private fun insertShareSongNext(model: PlayerViewModel, shareSongState: State<Song?>) {
        shareSongState.value!!.let { model.insertNext(it) }
    }
    private fun addShareSongToQueue(model: PlayerViewModel, shareSongState: State<Song?>) {
        shareSongState.value!!.let { model.addToQueueEnd(it) }
    }
    private fun dismissPendingShareSong(model: PlayerViewModel) {
        model.dismissPendingShareSong()
    }

    // A share code comes from a deep link or, without one, from the "share_code" extra.
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // This action only raises a flag; the intent may still carry a share code handled below.
        if (intent.action == "ACTION_SHOW_PLAYER") {
            navigateToPlayer.value = true
        }
        intent.data?.let { uri: Uri ->
            val shareId = uri.getQueryParameter("share_code")
                ?: uri.getQueryParameter("code")
                ?: uri.getQueryParameter("id")
                ?: uri.lastPathSegment
            shareId?.let {
                // Bare path segments "s" and "share" are route words, not codes, so a link with no
                // code in the query leaves the pending code unchanged.
                if (it.isNotEmpty() && it != "s" && it != "share") {
                    incomingShareCode.value = it
                }
            }
            // With a data URI present, the "share_code" extra is never read, even if the URI held
            // no usable code.
            return
        }
        if (intent.hasExtra("share_code")) {
            // An empty extra is ignored, so an earlier pending code is not cleared by it.
            intent.getStringExtra("share_code")?.takeIf { it.isNotEmpty() }?.let { incomingShareCode.value = it }
        }
    }

    private fun shareCodeValue(state: State<String?>) = state.value
    private fun setShareCodeValue(state: MutableState<String?>, value: String?) { state.value = value }
    private fun setLatestVersion(latestVersion: MutableState<VersionResponse?>, v: VersionResponse?) { latestVersion.value = v }
    private fun currentSong(state: State<Song?>) = state.value
    private fun progressValue(state: State<Float>) = state.value
    private fun isActive(state: State<Boolean>) = state.value
    private fun setReleaseInfo(state: MutableState<VersionReleaseInfo?>, value: VersionReleaseInfo?) { state.value = value }
    private fun setPlaybackState(state: MutableState<PlaybackState?>, value: PlaybackState?) { state.value = value }
    private fun setSongId(state: MutableState<String?>, value: String?) { state.value = value }
    private fun flagValue(state: State<Boolean>) = state.value
    private fun backStackEntryValue(state: State<NavBackStackEntry?>) = state.value
    private fun boolValue(s: State<Boolean>) = s.value
    private fun lyricsState(s: State<LyricsUiState>) = s.value
    private fun intValue(s: State<Int>) = s.value
    private fun preferencePromptValue(s: State<PreferencePrompt?>) = s.value
    private fun duplicateWarningValue(s: State<PlayerViewModel.DuplicateWarningState?>) = s.value
    private fun contextValue(s: State<com.mideza.app.data.model.Context?>) = s.value
    private fun contextValueAlt(s: State<com.mideza.app.data.model.Context?>) = s.value
    private fun selectedIds(s: State<Set<String>>) = s.value
    private fun shareDialogValue(s: State<ShareDialogData?>) = s.value
    private fun shareSongValue(s: State<Song?>) = s.value
}
