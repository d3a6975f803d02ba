package com.mideza.app

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.PlaybackState
import com.mideza.app.data.model.PreferencePrompt
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.components.DEFAULT_LATEST_RELEASE
import com.mideza.app.ui.components.DuplicateSongDialog
import com.mideza.app.ui.components.HandoffDialog
import com.mideza.app.ui.components.OnboardingDialog
import com.mideza.app.ui.components.PreferencePromptDialog
import com.mideza.app.ui.components.VersionReleaseInfo
import com.mideza.app.ui.components.WhatsNewDialog
import com.mideza.app.ui.viewmodel.AuthViewModel
import com.mideza.app.ui.viewmodel.ContextViewModel
import com.mideza.app.ui.viewmodel.HomeViewModel
import com.mideza.app.ui.viewmodel.LibraryViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel
import com.mideza.app.ui.viewmodel.PreferencesViewModel
import com.mideza.app.ui.viewmodel.RecognitionViewModel
import com.mideza.app.ui.viewmodel.SearchViewModel
import com.mideza.app.util.ScreenType
import kotlinx.coroutines.launch

// Members used here but declared elsewhere in this class:
//   fun readHandoffShown(state: MutableState<Boolean>): Boolean
//   fun readWhatsNewShown(state: MutableState<Boolean>): Boolean
//   fun readLatestRelease(state: MutableState<VersionReleaseInfo?>): VersionReleaseInfo?
//   fun readOnboardingShown(state: MutableState<Boolean>): Boolean
//   fun readPlaybackState(state: MutableState<PlaybackState?>): PlaybackState?
//   fun currentEntry(state: State<NavBackStackEntry?>): NavBackStackEntry?
//   fun readPreferencePrompt(state: State<PreferencePrompt?>): PreferencePrompt?
//   fun readDuplicateWarning(state: State<PlayerViewModel.DuplicateWarningState?>): PlayerViewModel.DuplicateWarningState?
//   by name only: mainContentArea
class MainActivity : AppCompatActivity() {
    /**
     * Hides the dialog first, so it closes even when no remote playback is available and the
     * method returns early. The remote playback is saved to preferences, replacing the local last
     * playback, before the sync coroutine starts. That way the saved state reflects the handoff
     * even if the sync fails or is cancelled.
     */
    private fun handoffPlayback(
        preferences: UserPreferences,
        scope: kotlinx.coroutines.CoroutineScope,
        handoffShown: MutableState<Boolean>,
        playbackState: MutableState<PlaybackState?>,
        lastTimestamp: MutableState<Long>,
        repository: MusicRepository,
        playerViewModel: PlayerViewModel
    ) {
        handoffShown.value = false
        val playback = readPlaybackState(playbackState) ?: return
        // Records which remote update was handled. The current time stands in when the remote
        // state has no timestamp.
        lastTimestamp.value = playback.updatedTimestamp ?: System.currentTimeMillis()
        preferences.saveLastPlayback(playback.songId, playback.positionSeconds, playback.mode, playback.state)
        preferences.lastMode = playback.mode
        preferences.lastState = playback.state
        scope.launch { handoffSync(playback, repository, playerViewModel) }
    }

    /**
     * Keeps the local last playback and resumes it instead of the remote one. The timestamp is
     * still updated so the same remote update counts as handled.
     */
    private fun restoreLastPlayback(
        preferences: UserPreferences,
        scope: kotlinx.coroutines.CoroutineScope,
        handoffShown: MutableState<Boolean>,
        playbackState: MutableState<PlaybackState?>,
        lastTimestamp: MutableState<Long>,
        repository: MusicRepository,
        playerViewModel: PlayerViewModel
    ) {
        handoffShown.value = false
        readPlaybackState(playbackState)?.let {
            lastTimestamp.value = it.updatedTimestamp ?: System.currentTimeMillis()
        }
        // Preferences are read here, before launching. The coroutine therefore works with the
        // values as they were when the user chose to restore.
        val songId = preferences.lastSongId
        val positionSeconds = preferences.lastPositionSeconds
        val lastMode = preferences.lastMode
        val lastState = preferences.lastState
        // Without a saved song there is nothing to restore. The dialog still closes and the
        // timestamp is still recorded.
        if (songId != null) {
            scope.launch { restoreSync(preferences, repository, songId, playerViewModel, positionSeconds, lastMode, lastState) }
        }
    }

    /**
     * Closes the dialog without changing playback. It marks the remote update as handled in the
     * same way as the two choices above.
     */
    private fun dismissHandoff(
        handoffShown: MutableState<Boolean>,
        playbackState: MutableState<PlaybackState?>,
        lastTimestamp: MutableState<Long>
    ) {
        handoffShown.value = false
        readPlaybackState(playbackState)?.let {
            lastTimestamp.value = it.updatedTimestamp ?: System.currentTimeMillis()
        }
    }

    private fun dismissWhatsNew(preferences: UserPreferences, whatsNewShown: MutableState<Boolean>) {
        whatsNewShown.value = false
        // The version is a literal, not read from the build, so it has to be edited together with
        // each release's notes.
        preferences.lastSeenAppVersion = "1.8.9"
    }

    private fun dismissOnboarding(preferences: UserPreferences, onboardingShown: MutableState<Boolean>) {
        onboardingShown.value = false
        // Persisted so the flag outlives this in-memory state.
        preferences.hasSeenOnboarding = true
    }

    private fun confirmPrompt(playerViewModel: PlayerViewModel, prompt: PreferencePrompt) {
        playerViewModel.confirmPreferencePrompt(prompt)
    }

    private fun dismissPrompt(playerViewModel: PlayerViewModel, prompt: PreferencePrompt) {
        playerViewModel.dismissPreferencePrompt(prompt)
    }

    /**
     * Single-id overload of resolveDuplicateLike. The form below also passes the id to replace.
     */
    private fun resolveDuplicate(playerViewModel: PlayerViewModel, targetId: String) {
        playerViewModel.resolveDuplicateLike(targetId)
    }

    private fun resolveDuplicateLike(playerViewModel: PlayerViewModel, targetId: String, replaceId: String) {
        playerViewModel.resolveDuplicateLike(targetId, replaceId)
    }

    private fun dismissDuplicate(playerViewModel: PlayerViewModel) {
        playerViewModel.dismissDuplicateWarning()
    }


    @Composable
    private fun mainScreen(
        navController: androidx.navigation.NavHostController,
        playerViewModel: PlayerViewModel,
        preferences: UserPreferences,
        scope: kotlinx.coroutines.CoroutineScope,
        repository: MusicRepository,
        handoffShown: MutableState<Boolean>,
        playbackState: MutableState<PlaybackState?>,
        lastTimestamp: MutableState<Long>,
        whatsNewShown: MutableState<Boolean>,
        latestRelease: MutableState<VersionReleaseInfo?>,
        onboardingShown: MutableState<Boolean>,
        observedState: State<*>,
        context: Context,
        shouldShowDesktopChrome: Boolean,
        searchViewModel: SearchViewModel,
        recognitionViewModel: RecognitionViewModel,
        screenType: ScreenType,
        startDestination: String,
        authViewModel: AuthViewModel,
        homeViewModel: HomeViewModel,
        contextViewModel: ContextViewModel,
        libraryViewModel: LibraryViewModel,
        collectedState: State<*>,
        preferencesViewModel: PreferencesViewModel,
        sheetState: MutableState<*>,
        menuState: MutableState<*>,
        queueState: MutableState<*>,
        selectionState: MutableState<*>,
        dialogState: MutableState<*>,
        pendingState: MutableState<*>,
        miniPlayerState: MutableState<*>,
        overlayState: MutableState<*>,
        focusState: MutableState<*>
    ) {
        val currentEntry = currentEntry(navController.currentBackStackEntryAsState())
        val currentDestination = currentEntry?.destination
        // Subscribed so that play/pause changes recompose the screen
        playerViewModel.isPlaying.collectAsState()
        // Held with remember, not rememberSaveable, so the overlay starts hidden again after a
        // configuration change.
        var showLyricsOverlay by remember { mutableStateOf(false) }
        val lyrics by playerViewModel.lyrics.collectAsState()
        val currentLyricIndex by playerViewModel.currentLyricIndex.collectAsState()

        // The route is null before the first back stack entry exists. In that case showBars is
        // true.
        val currentRoute = currentDestination?.route
        val isPlayerRoute = currentRoute == "player"
        // Bars are hidden on the login, coldstart, setup_wizard and player routes. Any other
        // route, including an unknown one, shows them.
        val showBars = currentRoute != "login"
            && currentRoute != "coldstart"
            && currentRoute != "setup_wizard"
            && !isPlayerRoute

        // The !! below depends on this null check reading the same state within one composition
        // pass.
        if (readHandoffShown(handoffShown) && readPlaybackState(playbackState) != null) {
            HandoffDialog(
                playbackState = readPlaybackState(playbackState)!!,
                onConfirm = { handoffPlayback(preferences, scope, handoffShown, playbackState, lastTimestamp, repository, playerViewModel) },
                onRestore = { restoreLastPlayback(preferences, scope, handoffShown, playbackState, lastTimestamp, repository, playerViewModel) },
                onDismiss = { dismissHandoff(handoffShown, playbackState, lastTimestamp) }
            )
        }

        if (readWhatsNewShown(whatsNewShown)) {
            WhatsNewDialog(
                release = readLatestRelease(latestRelease) ?: DEFAULT_LATEST_RELEASE,
                onDismiss = { dismissWhatsNew(preferences, whatsNewShown) }
            )
        }

        if (readOnboardingShown(onboardingShown)) {
            OnboardingDialog(
                onDismiss = { dismissOnboarding(preferences, onboardingShown) }
            )
        }

        // The dialog stays composed for as long as the flow holds a non-null prompt. Confirm and
        // dismiss pass the prompt back to the view model.
        val preferencePrompt = playerViewModel.preferencePrompt.collectAsState()
        readPreferencePrompt(preferencePrompt)?.let { prompt ->
            PreferencePromptDialog(
                prompt = prompt,
                onConfirm = { confirmPrompt(playerViewModel, it) },
                onDismiss = { dismissPrompt(playerViewModel, it) }
            )
        }

        val duplicateWarning = playerViewModel.duplicateWarningState.collectAsState()
        readDuplicateWarning(duplicateWarning)?.let {
            // The duplicate list is read again from the state, and orEmpty passes an empty list
            // when it is null.
            DuplicateSongDialog(
                currentSong = it.targetSong,
                duplicates = readDuplicateWarning(duplicateWarning)?.duplicates.orEmpty(),
                onPlaySong = { targetId -> resolveDuplicate(playerViewModel, targetId) },
                onReplaceSong = { targetId, replaceId -> resolveDuplicateLike(playerViewModel, targetId, replaceId) },
                onDismiss = { dismissDuplicate(playerViewModel) }
            )
        }

        // Route-derived flags and the lyrics overlay state are computed above and handed down.
        // This keeps mainContentArea from reading the back stack or owning the overlay toggle.
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onBackground
        ) { innerPadding ->
            mainContentArea(
                navController = navController,
                playerViewModel = playerViewModel,
                preferences = preferences,
                scope = scope,
                repository = repository,
                observedState = observedState,
                context = context,
                shouldShowDesktopChrome = shouldShowDesktopChrome,
                searchViewModel = searchViewModel,
                recognitionViewModel = recognitionViewModel,
                showBars = showBars,
                screenType = screenType,
                startDestination = startDestination,
                authViewModel = authViewModel,
                homeViewModel = homeViewModel,
                activity = this@MainActivity,
                contextViewModel = contextViewModel,
                libraryViewModel = libraryViewModel,
                collectedState = collectedState,
                preferencesViewModel = preferencesViewModel,
                currentDestination = currentDestination,
                sheetState = sheetState,
                menuState = menuState,
                queueState = queueState,
                selectionState = selectionState,
                dialogState = dialogState,
                pendingState = pendingState,
                isPlayerRoute = isPlayerRoute,
                currentRoute = currentRoute,
                showLyricsOverlay = showLyricsOverlay,
                lyrics = lyrics,
                currentLyricIndex = currentLyricIndex,
                onShowLyricsOverlayChange = { showLyricsOverlay = it },
                miniPlayerState = miniPlayerState,
                overlayState = overlayState,
                focusState = focusState,
                innerPadding = innerPadding
            )
        }
    }

}
