package com.mideza.app

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.Song
import com.mideza.app.data.repository.LyricsRepository
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.data.repository.PlayerRepository
import com.mideza.app.data.repository.RecognitionRepository
import com.mideza.app.ui.theme.MidezaTheme
import com.mideza.app.ui.viewmodel.AuthViewModel
import com.mideza.app.ui.viewmodel.ContextViewModel
import com.mideza.app.ui.viewmodel.HomeViewModel
import com.mideza.app.ui.viewmodel.LibraryViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel
import com.mideza.app.ui.viewmodel.PreferencesViewModel
import com.mideza.app.ui.viewmodel.PreferencesViewModelFactory
import com.mideza.app.ui.viewmodel.RecognitionViewModel
import com.mideza.app.ui.viewmodel.SearchViewModel
import com.mideza.app.util.getScreenType

class MainActivity : AppCompatActivity() {

    /** Set to true when the player screen should be opened */
    internal val navigateToPlayer = mutableStateOf(false)

    /** Share code waiting to be opened in the player */
    private val incomingShareCode = mutableStateOf<String?>(null)

    // Root composable content: builds the view models, remembered state and effects of the app.
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    @Composable
    private fun content(
        activity: MainActivity,
        repository: MusicRepository,
        playerRepository: PlayerRepository,
        lyricsRepository: LyricsRepository,
        preferences: UserPreferences,
        recognitionRepository: RecognitionRepository,
    ) {
        val screenType = getScreenType(calculateWindowSizeClass(activity))
        val navController = rememberNavController()
        val scope = rememberCoroutineScope()
        val showFullPlayer = remember { mutableStateOf(false) }

        // viewModel() creates each instance only once per store owner, so a factory is used only
        // on first creation and the instances survive configuration changes.
        val homeViewModel: HomeViewModel = viewModel(factory = HomeViewModelFactory(repository))
        val searchViewModel: SearchViewModel =
            viewModel(factory = SearchViewModelFactory(activity.application, repository))
        val playerViewModel: PlayerViewModel = viewModel(
            factory = PlayerViewModelFactory(activity.application, repository, playerRepository, lyricsRepository)
        )
        val authViewModel: AuthViewModel =
            viewModel(factory = AuthViewModelFactory(activity.application, repository, preferences))
        val libraryViewModel: LibraryViewModel = viewModel(factory = LibraryViewModelFactory(repository))
        val contextViewModel: ContextViewModel =
            viewModel(factory = ContextViewModelFactory(repository, preferences))
        val preferencesViewModel: PreferencesViewModel =
            viewModel(factory = PreferencesViewModelFactory(repository))
        val recognitionViewModel: RecognitionViewModel =
            viewModel(factory = RecognitionViewModelFactory(activity.application, recognitionRepository))

        val showQueue = remember { mutableStateOf(false) }
        val displayName = authViewModel.displayName.collectAsState()
        // This is seeded once from preferences. Later changes to the preference are not picked up
        // unless this state is written.
        val serverUrl = remember { mutableStateOf(preferences.serverUrl) }

        LaunchedEffect(Unit) {
            // Binding happens again only if this content leaves the composition and re-enters it.
            contextViewModel.bind(playerViewModel, libraryViewModel)
        }

        val appVersion = remember { mutableStateOf<String?>(null) }
        val showUpdateDialog = remember { mutableStateOf(false) }
        val updateProgress = remember { mutableStateOf(0f) }
        val context = LocalContext.current

        LaunchedEffect(Unit) {
            appVersion.value = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }

        val lastPausedAt = remember { mutableStateOf(0L) }
        val currentSong = playerViewModel.currentSong.collectAsState()
        playerViewModel.playbackPosition.collectAsState()
        val openPlayerRequest = rememberUpdatedState(activity.navigateToPlayer.value)

        // Open the full player once a song is loaded and opening was requested
        LaunchedEffect(openPlayerRequest.value, currentSong.value, showFullPlayer.value) {
            // The open request is kept until a song is loaded, then cleared so it fires only once.
            // Because showFullPlayer is a key, the player opens again if it is closed while a
            // request is still pending.
            if (openPlayerRequest.value && currentSong.value != null) {
                showFullPlayer.value = true
                activity.navigateToPlayer.value = false
            }
        }

        LaunchedEffect(showFullPlayer.value) {
            // Closing the full player drops any pending request, so a song that loads later does
            // not reopen it.
            if (!showFullPlayer.value) {
                activity.navigateToPlayer.value = false
            }
        }

        LaunchedEffect(activity.incomingShareCode.value) {
            // Setting the code back to null below restarts this effect, which then returns here
            // without doing anything.
            val code = activity.incomingShareCode.value ?: return@LaunchedEffect
            playerViewModel.openShareCode(code)
            activity.incomingShareCode.value = null
        }

        val showColdStart = remember { mutableStateOf(false) }
        val isCheckingConnection = remember { mutableStateOf(true) }

        val startDestination = remember(
            preferences.isLoggedIn,
            preferences.token,
            showColdStart.value,
            preferences.serverUrl
        ) {
            // The order matters: a blank server URL leads to setup even for a logged-in user, and
            // a logged-in user with a null or empty token is sent to login. The preferences are
            // plain reads, so this is only recomputed when a recomposition sees a changed key.
            if (preferences.serverUrl.isBlank()) {
                "setup_wizard"
            } else if (preferences.isLoggedIn) {
                if (!preferences.token.isNullOrEmpty()) {
                    if (showColdStart.value) "coldstart" else "home"
                } else {
                    "login"
                }
            } else {
                "login"
            }
        }

        LaunchedEffect(preferences.isLoggedIn) {
            if (preferences.isLoggedIn) {
                // The cold-start screen is shown only when a logged-in user's server cannot be
                // reached.
                showColdStart.value = !repository.isServerReachable()
            }
            // This is cleared on every path, including when no one is logged in, so the check
            // never stays pending.
            isCheckingConnection.value = false
        }

        // The application locales are a key so that home content reloads after the app language
        // changes. An empty but non-null token still triggers a refresh.
        LaunchedEffect(AppCompatDelegate.getApplicationLocales(), preferences.isLoggedIn, preferences.token) {
            if (preferences.isLoggedIn && preferences.token != null) {
                homeViewModel.refresh()
            }
        }

        val showResumeDialog = remember { mutableStateOf(false) }
        val showSessionDialog = remember { mutableStateOf(false) }
        val sessionMessage = remember { mutableStateOf<String?>(null) }
        val isReconnecting = remember { mutableStateOf(false) }
        val remotePlayback = remember { mutableStateOf<Song?>(null) }
        val remotePosition = remember { mutableStateOf(0L) }
        val themeMode = remember { mutableStateOf(preferences.themeMode) }

        // Any theme mode other than "light" or "dark" follows the system setting.
        val darkTheme = when (themeMode.value) {
            "light" -> false
            "dark" -> true
            else -> isSystemInDarkTheme()
        }

        authViewModel.isLoggedIn.collectAsState()

        // Offers to resume playback that is running on another device
        val checkCrossDevicePlayback = remember<suspend () -> Unit>(preferences, playerRepository, playerViewModel) {
            {
                val token = preferences.token
                if (token != null && playerViewModel.currentSong.value == null) {
                    val remote = playerRepository.getPlaybackState(token)
                    if (remote?.song != null) {
                        remotePlayback.value = remote.song
                        remotePosition.value = remote.positionMs
                        showResumeDialog.value = true
                    }
                }
            }
        }

        // This runs once when the content first enters the composition. lifecycleEffect receives
        // the same check.
        LaunchedEffect(Unit) {
            checkCrossDevicePlayback()
        }

        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(lifecycleOwner) {
            // lifecycleEffect is the last expression here, so it must return the onDispose result
            // built from this DisposableEffectScope.
            lifecycleEffect(
                lifecycleOwner,
                playerViewModel,
                scope,
                preferences,
                homeViewModel,
                libraryViewModel,
                lastPausedAt,
                checkCrossDevicePlayback,
                this
            )
        }

        MidezaTheme(darkTheme) {
            contentBody(
                navController,
                playerViewModel,
                preferences,
                scope,
                repository,
                showResumeDialog,
                remotePlayback,
                remotePosition,
                showSessionDialog,
                sessionMessage,
                isReconnecting,
                currentSong,
                context,
                darkTheme,
                searchViewModel,
                recognitionViewModel,
                screenType,
                startDestination,
                authViewModel,
                homeViewModel,
                activity,
                contextViewModel,
                libraryViewModel,
                displayName,
                preferencesViewModel,
                isCheckingConnection,
                showColdStart,
                showQueue,
                themeMode,
                serverUrl,
                showFullPlayer,
                appVersion,
                showUpdateDialog,
                updateProgress
            )
        }
    }

}
