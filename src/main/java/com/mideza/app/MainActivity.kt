/*
 * Hosts the app's single activity. onCreate wires one shared UserPreferences object, the ApiClient
 * providers and four repositories, then builds the whole Compose UI from one root. content creates
 * the view models and remembered state and runs the start-up effects: the cold-start check, the
 * homepage load, the cross-device handoff and the lifecycle reloads. It passes everything down to
 * mainScreen, which draws the global dialogs, and to mainContentArea, which draws the navigation
 * rail or bar, the NavHost and the overlays. handleIntent turns an intent into two activity state
 * fields that effects in content watch, and most small private functions forward one user action
 * to a view model or to the NavHostController.
 */
package com.mideza.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.PopUpToBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.mideza.app.R
import com.mideza.app.data.api.ApiClient
import com.mideza.app.data.api.ApiService
import com.mideza.app.data.api.VersionResponse
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.LyricsUiState
import com.mideza.app.data.model.PlaybackState
import com.mideza.app.data.model.PreferencePrompt
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.data.repository.LyricsRepository
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.data.repository.PlayerRepository
import com.mideza.app.data.repository.RecognitionRepository
import com.mideza.app.ui.components.DEFAULT_LATEST_RELEASE
import com.mideza.app.ui.components.DuplicateSongDialog
import com.mideza.app.ui.components.HandoffDialog
import com.mideza.app.ui.components.LyricsDrawer
import com.mideza.app.ui.components.MiniPlayer
import com.mideza.app.ui.components.OnboardingDialog
import com.mideza.app.ui.components.PendingShareDialog
import com.mideza.app.ui.components.PreferencePromptDialog
import com.mideza.app.ui.components.RecognitionBottomSheet
import com.mideza.app.ui.components.ShareQrDialog
import com.mideza.app.ui.components.UpdateDialog
import com.mideza.app.ui.components.VersionReleaseInfo
import com.mideza.app.ui.components.WhatsNewDialog
import com.mideza.app.ui.screens.ColdStartScreen
import com.mideza.app.ui.screens.HomeScreen
import com.mideza.app.ui.screens.LibraryScreen
import com.mideza.app.ui.screens.LoginScreen
import com.mideza.app.ui.screens.PlayerScreen
import com.mideza.app.ui.screens.PreferencesScreen
import com.mideza.app.ui.screens.QueueScreen
import com.mideza.app.ui.screens.SearchScreen
import com.mideza.app.ui.screens.SettingsScreen
import com.mideza.app.ui.screens.SetupWizardScreen
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaPrimaryLight
import com.mideza.app.ui.theme.MidezaTextMuted
import com.mideza.app.ui.theme.MidezaTheme
import com.mideza.app.ui.viewmodel.AuthViewModel
import com.mideza.app.ui.viewmodel.ColdStartViewModel
import com.mideza.app.ui.viewmodel.ContextViewModel
import com.mideza.app.ui.viewmodel.HomeViewModel
import com.mideza.app.ui.viewmodel.LibraryViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel
import com.mideza.app.ui.viewmodel.PreferencesViewModel
import com.mideza.app.ui.viewmodel.PreferencesViewModelFactory
import com.mideza.app.ui.viewmodel.RecognitionViewModel
import com.mideza.app.ui.viewmodel.SearchViewModel
import com.mideza.app.util.ScreenType
import com.mideza.app.util.getScreenType
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the two intent-driven values as Compose states on the activity itself. handleIntent runs
 * outside composition but can still write them, and the effects in content react on the next
 * recomposition.
 */
class MainActivity : AppCompatActivity() {
    // Set when the full player should be opened.
    val navigateToPlayer: MutableState<Boolean> = mutableStateOf(false)

    // Share code received from an incoming link, if any.
    val incomingShareCode: MutableState<String?> = mutableStateOf<String?>(null)

    /**
     * The server URL, language and token providers are all installed on ApiClient before
     * setContent runs. The first request any view model sends therefore already finds them in
     * place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait-only unless the allow_landscape resource allows landscape.
        if (!resources.getBoolean(R.bool.allow_landscape)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Content then draws behind the system bars. mainContentArea applies only the Scaffold's
        // top padding and aligns its bottom stack to the bottom of its Box.
        enableEdgeToEdge()

        // One UserPreferences instance is shared by every provider lambda, view model factory and
        // screen below, so all of them read and write through the same object.
        val userPrefs = UserPreferences(this)
        // The lambda reads userPrefs.serverUrl each time it is invoked, so a URL changed later in
        // settings takes effect without installing a new provider.
        ApiClient.setServerUrlProvider { userPrefs.serverUrl }

        // Tell the server the app's language.
        ApiClient.setLanguageProvider {
            val locales = AppCompatDelegate.getApplicationLocales()
            // An empty application locale list means the app follows the system, so the default
            // locale's tag is sent, for example "en-US". Otherwise every app locale is sent as a
            // comma-separated list such as "zh-TW,en".
            if (locales.isEmpty) java.util.Locale.getDefault().toLanguageTag() else locales.toLanguageTags()
        }

        // Proxy that forwards every call to the current ApiClient.apiService, unwrapping
        // the exceptions thrown by the target.
        val api = Proxy.newProxyInstance(
            ApiService::class.java.classLoader,
            arrayOf(ApiService::class.java)
        ) { _, method, args ->
            try { if (args != null) method.invoke(ApiClient.apiService, *args) else method.invoke(ApiClient.apiService) }
            catch (e: InvocationTargetException) { throw e.cause ?: e }
        } as ApiService
        // All four repositories receive the same proxy rather than ApiClient.apiService itself.
        // Each of their calls goes to whichever service instance that property returns at the
        // moment of the call.
        val musicRepository = MusicRepository(api)
        val playerRepository = PlayerRepository(this, api)
        val lyricsRepository = LyricsRepository(this, api)
        val recognitionRepository = RecognitionRepository(api)

        // Set up token provider
        ApiClient.setTokenProvider {
            // Like the other providers, this reads the token lazily, so a token saved after login
            // is sent without rebuilding anything. onLoggedIn installs an equivalent provider
            // again.
            userPrefs.token
        }

        // Everything content remembers lives in this composition. The view models it gets through
        // viewModel() are scoped to the activity and survive configuration changes.
        setContent {
            content(
                activity = this,
                repository = musicRepository,
                playerRepository = playerRepository,
                lyricsRepository = lyricsRepository,
                preferences = userPrefs,
                recognitionRepository = recognitionRepository,
            )
        }
    }
    /**
     * When the system delivers a new intent to this existing activity, it arrives here instead of
     * in onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes first so that later reads of the activity's intent see this intent
        // rather than the one that launched the activity.
        setIntent(intent)
        // handleIntent only writes navigateToPlayer and incomingShareCode. The effects in content
        // pick those values up on the next recomposition.
        handleIntent(intent)
    }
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
        // Recomputed on each recomposition from the activity's window size. Rotating or resizing
        // can therefore switch the layout that mainContentArea chooses between rail and bottom
        // bar.
        val screenType = getScreenType(calculateWindowSizeClass(activity))
        // One NavHostController serves the whole app and every callback below navigates through
        // it. Its routes are plain strings that must match the composable destinations registered
        // in mainContentArea.
        val navController = rememberNavController()
        val scope = rememberCoroutineScope()
        // The in-app request to show the player route. Effects here turn intent requests into this
        // flag, and an effect in mainContentArea clears it once the player route is left.
        val showFullPlayer = remember { mutableStateOf(false) }

        // Each view model is built through a factory because its constructor takes repositories,
        // preferences or the application. viewModel() returns the same instance on later
        // recompositions, so a factory is only used the first time.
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
        // Seeded once from preferences. The same state is later passed to the settings screen both
        // as the shown URL and as the draft, so one edit updates both.
        val serverUrl = remember { mutableStateOf(preferences.serverUrl) }

        // Keyed on Unit, so this starts once when content enters composition and is cancelled when
        // content leaves it. The same holds for the other Unit-keyed effects below.
        LaunchedEffect(Unit) {
            observeSelectedContext(contextViewModel, playerViewModel, libraryViewModel)
        }

        // Stays null until the effect below reads it from the package manager.
        val appVersion = remember { mutableStateOf<String?>(null) }
        val showUpdateDialog = remember { mutableStateOf(false) }
        val updateProgress = remember { mutableStateOf(0f) }
        val context = LocalContext.current

        LaunchedEffect(Unit) {
            // versionName is read from the installed package, so it reflects the build that is
            // running.
            appVersion.value = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }

        // Holds the System.currentTimeMillis() of the last ON_STOP, or 0 when no stop has been
        // recorded since the last resume. handleLifecycleEvent reads this value and resets it.
        val lastPausedAt = remember { mutableStateOf(0L) }
        val currentSong = playerViewModel.currentSong.collectAsState()
        playerViewModel.playbackPosition.collectAsState()
        // Reading navigateToPlayer.value here makes the root recompose when handleIntent sets it,
        // and rememberUpdatedState hands the current value to the effect key below.
        val openPlayerRequest = rememberUpdatedState(activity.navigateToPlayer.value)

        // Open the full player once a song is loaded and opening was requested
        LaunchedEffect(openPlayerRequest.value, currentSong.value, showFullPlayer.value) {
            // Both conditions are needed, so a request that arrives before any song is loaded
            // stays pending and is retried when currentSong changes. Example: ACTION_SHOW_PLAYER
            // on a cold launch sets the flag while currentSong is null, so nothing happens. Once a
            // song loads, the effect reruns and opens the player.
            if (openPlayerRequest.value && currentSong.value != null) {
                showFullPlayer.value = true
                activity.navigateToPlayer.value = false
            }
        }

        // Closing the player drops any request that is still pending, so a later song load does
        // not reopen the player on its own.
        LaunchedEffect(showFullPlayer.value) {
            if (!showFullPlayer.value) {
                activity.navigateToPlayer.value = false
            }
        }

        LaunchedEffect(activity.incomingShareCode.value) {
            // The handler sets the code back to null, which restarts this effect; it then finds no
            // code and does nothing.
            activity.handleIncomingShareCode(playerViewModel, activity.incomingShareCode)
        }

        val showColdStart = remember { mutableStateOf(false) }
        val needsSurvey = remember { mutableStateOf<Boolean?>(null) }
        // Starts as true, so mainContentArea shows a spinner instead of the NavHost until
        // checkColdStart has settled which start destination to use.
        val isCheckingColdStart = remember { mutableStateOf(true) }

        // Recomputed whenever one of these keys reads differently during a recomposition. A blank
        // server URL always wins, then login with a non-empty token, then the cold-start flag.
        // Example: URL set, logged in, token "abc" and showColdStart true give the cold-start
        // pattern route. The same state with a null token gives "login".
        val startDestination = remember(
            preferences.isLoggedIn,
            preferences.token,
            showColdStart.value,
            preferences.serverUrl
        ) {
            if (preferences.serverUrl.isBlank()) {
                "setup_wizard"
            } else if (preferences.isLoggedIn) {
                if (!preferences.token.isNullOrEmpty()) {
                    // The cold-start destination is given by its full pattern route, so its
                    // arguments take their defaults: context_id -1 and context_name null.
                    // coldStartContent turns these into no active context.
                    if (showColdStart.value) "coldstart?context_id={context_id}&context_name={context_name}" else "home"
                } else {
                    "login"
                }
            } else {
                "login"
            }
        }

        LaunchedEffect(preferences.isLoggedIn) {
            // The cold-start survey is shown when the server says a logged-in user still needs
            // it. The checking state is cleared on every path, including when no one is logged
            // in, so the check never stays pending.
            checkColdStart(preferences, repository, isCheckingColdStart, needsSurvey)
            // showColdStart is a key of startDestination, so a true result switches the start
            // destination to the cold-start route.
            showColdStart.value = needsSurvey.value == true
        }

        // The application locales are a key so that home content reloads after the app language
        // changes. An empty token does not trigger a refresh.
        LaunchedEffect(AppCompatDelegate.getApplicationLocales(), preferences.isLoggedIn, preferences.token) {
            loadHomepageIfLoggedIn(preferences, homeViewModel)
        }

        val showHandoffDialog = remember { mutableStateOf(false) }
        val showWhatsNewDialog = remember { mutableStateOf(false) }
        val whatsNewReleaseInfo = remember { mutableStateOf<VersionReleaseInfo?>(null) }
        val showOnboardingDialog = remember { mutableStateOf(false) }
        // Holds the playback state found on another device. mainScreen shows the handoff dialog
        // only while this is non-null and showHandoffDialog is true.
        val remotePlaybackState = remember { mutableStateOf<PlaybackState?>(null) }
        // Timestamp of the last remote state the user answered. All three handoff callbacks update
        // it, and checkCrossDevicePlayback receives it.
        val lastDismissedRemoteTime = remember { mutableStateOf(0L) }
        // Seeded from preferences. The settings screen updates this state and the stored
        // preference together.
        val themeMode = remember { mutableStateOf(preferences.themeMode) }

        // Any value other than "light" or "dark" follows the system setting, so a missing or
        // unknown preference gives the system theme.
        val darkTheme = when (themeMode.value) {
            "light" -> false
            "dark" -> true
            else -> isSystemInDarkTheme()
        }

        // Read, so that a login or logout recomposes this root and its checks see the new state.
        authViewModel.isLoggedIn.collectAsState().value

        // Offers to resume playback that is running on another device
        val checkCrossDevicePlayback = remember<suspend () -> Unit>(preferences, playerRepository, playerViewModel) {
            {
                // Remembered with these keys so the startup check and the lifecycle observer share
                // one stable lambda. Because it closes over the remembered states, a handoff found
                // on any later resume drives the same dialog.
                activity.checkCrossDevicePlayback(
                    preferences,
                    playerRepository,
                    playerViewModel,
                    lastDismissedRemoteTime,
                    remotePlaybackState,
                    showHandoffDialog
                )
            }
        }

        // This runs once someone is logged in: the same check, then What's New, onboarding and
        // the resume of the last playback. The lifecycle effect below receives the same check.
        LaunchedEffect(Unit) {
            // Everything after awaitLoggedIn waits inside this coroutine. If content leaves
            // composition first, the wait is cancelled with it.
            activity.awaitLoggedIn(authViewModel)
            StartupCheck(
                checkCrossDevicePlayback,
                preferences,
                playerViewModel,
                repository,
                authViewModel,
                whatsNewReleaseInfo,
                showWhatsNewDialog,
                showOnboardingDialog,
                showHandoffDialog
            ).run()
        }

        // The effect is keyed on the lifecycle owner, so the observer is registered again if the
        // owner changes and is removed when the effect is disposed.
        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(lifecycleOwner) {
            // createLifecycleEffect is the last expression here, so it returns the onDispose
            // result built from this DisposableEffectScope.
            createLifecycleEffect(
                lifecycleOwner,
                playerViewModel,
                scope,
                preferences,
                homeViewModel,
                libraryViewModel,
                lastPausedAt,
                ObserverCrossDeviceCheck(checkCrossDevicePlayback)::run
            )
        }

        // darkTheme is recomputed from themeMode on each recomposition, so a theme change in
        // settings restyles the whole tree.
        MidezaTheme(darkTheme) {
            mainScreen(
                navController = navController,
                playerViewModel = playerViewModel,
                preferences = preferences,
                scope = scope,
                repository = repository,
                handoffShown = showHandoffDialog,
                playbackState = remotePlaybackState,
                lastTimestamp = lastDismissedRemoteTime,
                whatsNewShown = showWhatsNewDialog,
                latestRelease = whatsNewReleaseInfo,
                onboardingShown = showOnboardingDialog,
                currentSongState = currentSong,
                context = context,
                darkTheme = darkTheme,
                searchViewModel = searchViewModel,
                recognitionViewModel = recognitionViewModel,
                screenType = screenType,
                startDestination = startDestination,
                authViewModel = authViewModel,
                homeViewModel = homeViewModel,
                contextViewModel = contextViewModel,
                libraryViewModel = libraryViewModel,
                displayName = displayName,
                preferencesViewModel = preferencesViewModel,
                isCheckingColdStart = isCheckingColdStart,
                showColdStart = showColdStart,
                showQueue = showQueue,
                themeMode = themeMode,
                serverUrl = serverUrl,
                showFullPlayer = showFullPlayer,
                appVersion = appVersion,
                showUpdateDialog = showUpdateDialog,
                updateProgress = updateProgress
            )
        }
    }

    /**
     * Registers a lifecycle observer on the owner and removes it again when the effect is disposed.
     */
    fun DisposableEffectScope.createLifecycleEffect(
        lifecycleOwner: LifecycleOwner,
        player: PlayerViewModel,
        scope: CoroutineScope,
        prefs: UserPreferences,
        home: HomeViewModel,
        library: LibraryViewModel,
        lastBackgroundTimeHolder: MutableState<Long>,
        onForeground: suspend () -> Unit
    ): DisposableEffectResult {
        // The observer captures this call's arguments. The effect is keyed only on the lifecycle
        // owner, so these arguments stay fixed until the owner changes.
        val observer = LifecycleEventObserver { source, event ->
            handleLifecycleEvent(
                player, scope, prefs, home, library,
                lastBackgroundTimeHolder, onForeground,
                source, event
            )
        }
        // Every event is passed on, but only ON_STOP and ON_RESUME have any effect in
        // handleLifecycleEvent.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the same observer instance on dispose stops its callbacks once content leaves
        // composition or the owner changes.
        return onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    /**
     * Records when the app goes to the background and, on resume after a long enough pause,
     * reloads the homepage and liked songs for a logged-in user.
     */
    private fun handleLifecycleEvent(
        player: PlayerViewModel,
        scope: CoroutineScope,
        prefs: UserPreferences,
        home: HomeViewModel,
        library: LibraryViewModel,
        lastBackgroundTimeHolder: MutableState<Long>,
        onForeground: suspend () -> Unit,
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        // Ninety seconds: a background stay longer than this counts as stale data when the app
        // resumes.
        val STALE_DATA_THRESHOLD_MS = 90_000L
        when (event) {
            // Going to the background records the current time and tells the player view model.
            // ON_RESUME undoes the foreground flag.
            Lifecycle.Event.ON_STOP -> {
                lastBackgroundTimeHolder.value = System.currentTimeMillis()
                player.setAppInForeground(false)
            }
            Lifecycle.Event.ON_RESUME -> {
                player.setAppInForeground(true)
                // The foreground callback runs on every resume, however short the pause. It is
                // launched in the composition's scope, so it is cancelled if content leaves
                // composition.
                scope.launch {
                    onForeground()
                }
                // A zero holder means no ON_STOP was seen, so nothing is reloaded. This covers the
                // first resume after launch and a resume after a pause that did not stop the
                // activity.
                if (lastBackgroundTimeHolder.value != 0L) {
                    val elapsed = System.currentTimeMillis() - lastBackgroundTimeHolder.value
                    // Cleared before the threshold check, so a second resume without a new stop
                    // cannot reload again.
                    lastBackgroundTimeHolder.value = 0L
                    // Example: stopped at 1,000,000 ms and resumed at 1,095,000 ms gives 95,000
                    // ms, which is above 90,000. The homepage and liked songs then reload if a
                    // user with a non-empty token is logged in. A 60,000 ms pause reloads nothing.
                    if (elapsed > STALE_DATA_THRESHOLD_MS && prefs.isLoggedIn && !prefs.token.isNullOrEmpty()) {
                        home.loadHomepage()
                        library.loadLikedSongs()
                    }
                }
            }
            else -> {}
        }
    }
    /**
     * Accepts the remote playback: the dialog closes, the remote position is stored as this
     * device's last playback, and the handoff runs in a coroutine. When playbackState is null, it
     * only hides the dialog.
     */
    private fun confirmHandoff(
        preferences: UserPreferences,
        scope: kotlinx.coroutines.CoroutineScope,
        handoffShown: MutableState<Boolean>,
        playbackState: MutableState<PlaybackState?>,
        lastTimestamp: MutableState<Long>,
        repository: MusicRepository,
        playerViewModel: PlayerViewModel
    ) {
        handoffShown.value = false
        val playback = playbackState.value ?: return
        // Records the remote state's own timestamp, or the current time when it has none, in the
        // holder that checkCrossDevicePlayback receives as lastDismissedRemoteTime.
        lastTimestamp.value = playback.updatedTimestamp ?: System.currentTimeMillis()
        // Written synchronously before handOffPlayback is launched, so the stored last playback
        // names the remote song even if the coroutine is later cancelled.
        preferences.saveLastPlayback(playback.songId, playback.positionSeconds, playback.mode, playback.state)
        preferences.lastMode = playback.mode
        preferences.lastState = playback.state
        scope.launch { handOffPlayback(playback, repository, playerViewModel) }
    }

    /**
     * Declines the remote playback in favour of the one stored on this device. The saved values
     * are read before the coroutine starts, so restoreSavedQueue works on that snapshot. With no
     * saved song id, it only closes the dialog and records the timestamp.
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
        playbackState.value?.let {
            lastTimestamp.value = it.updatedTimestamp ?: System.currentTimeMillis()
        }
        val songId = preferences.lastSongId
        val positionSeconds = preferences.lastPositionSeconds
        val lastMode = preferences.lastMode
        val lastState = preferences.lastState
        if (songId != null) {
            scope.launch { restoreSavedQueue(preferences, repository, songId, playerViewModel, positionSeconds, lastMode, lastState) }
        }
    }

    /**
     * Closing without a choice still records the remote timestamp, as the other two handoff
     * callbacks do.
     */
    private fun dismissHandoff(
        handoffShown: MutableState<Boolean>,
        playbackState: MutableState<PlaybackState?>,
        lastTimestamp: MutableState<Long>
    ) {
        handoffShown.value = false
        playbackState.value?.let {
            lastTimestamp.value = it.updatedTimestamp ?: System.currentTimeMillis()
        }
    }

    /**
     * Marks What's New as seen by storing a fixed version string in preferences, then hides the
     * dialog.
     */
    private fun dismissWhatsNew(preferences: UserPreferences, whatsNewShown: MutableState<Boolean>) {
        whatsNewShown.value = false
        preferences.lastSeenAppVersion = "1.8.9"
    }

    /**
     * Marks onboarding as seen as soon as the dialog's dismiss callback fires.
     */
    private fun dismissOnboarding(preferences: UserPreferences, onboardingShown: MutableState<Boolean>) {
        onboardingShown.value = false
        preferences.hasSeenOnboarding = true
    }

    /**
     * Both prompt callbacks receive the prompt from the dialog rather than reading
     * preferencePrompt again, so they act on the prompt that was shown.
     */
    private fun confirmPrompt(playerViewModel: PlayerViewModel, prompt: PreferencePrompt) {
        playerViewModel.confirmPreferencePrompt(prompt)
    }

    private fun dismissPrompt(playerViewModel: PlayerViewModel, prompt: PreferencePrompt) {
        playerViewModel.dismissPreferencePrompt(prompt)
    }

    /**
     * Calls the one-argument overload of resolveDuplicateLike, used for the dialog's play action.
     * The next helper passes a replace id for the dialog's replace action.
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


    /**
     * Draws the dialogs that can sit over any screen, then the Scaffold whose content is
     * mainContentArea. Each dialog is composed only while its state holds a value, so hiding one
     * means clearing that state.
     */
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
        currentSongState: State<Song?>,
        context: Context,
        darkTheme: Boolean,
        searchViewModel: SearchViewModel,
        recognitionViewModel: RecognitionViewModel,
        screenType: ScreenType,
        startDestination: String,
        authViewModel: AuthViewModel,
        homeViewModel: HomeViewModel,
        contextViewModel: ContextViewModel,
        libraryViewModel: LibraryViewModel,
        displayName: State<String>,
        preferencesViewModel: PreferencesViewModel,
        isCheckingColdStart: MutableState<Boolean>,
        showColdStart: MutableState<Boolean>,
        showQueue: MutableState<Boolean>,
        themeMode: MutableState<String>,
        serverUrl: MutableState<String>,
        showFullPlayer: MutableState<Boolean>,
        appVersion: MutableState<String?>,
        showUpdateDialog: MutableState<Boolean>,
        updateProgress: MutableState<Float>
    ) {
        // Observing the back stack entry recomposes this function on every navigation, which keeps
        // currentRoute, showBars and the tab selection current.
        val currentEntry = navController.currentBackStackEntryAsState().value
        val currentDestination = currentEntry?.destination
        // Subscribed so that play/pause changes recompose the screen
        playerViewModel.isPlaying.collectAsState()
        val showLyricsOverlay = remember { mutableStateOf(false) }
        val lyrics by playerViewModel.lyrics.collectAsState()
        val currentLyricIndex by playerViewModel.currentLyricIndex.collectAsState()

        val currentRoute = currentDestination?.route
        val isPlayerRoute = currentRoute == "player"
        // Bars are hidden on login, setup, player and any cold-start route. Cold-start routes
        // carry arguments, so only the part before '?' is compared. For example,
        // "coldstart?context_id={context_id}&context_name={context_name}" becomes "coldstart".
        val showBars = currentRoute != "login"
            && currentRoute?.substringBefore('?') != "coldstart"
            && currentRoute != "setup_wizard"
            && !isPlayerRoute

        // Both conditions are checked so that playbackState.value!! below is non-null when the
        // dialog is composed.
        if (handoffShown.value && playbackState.value != null) {
            HandoffDialog(
                playbackState = playbackState.value!!,
                onConfirm = { confirmHandoff(preferences, scope, handoffShown, playbackState, lastTimestamp, repository, playerViewModel) },
                onRestore = { restoreLastPlayback(preferences, scope, handoffShown, playbackState, lastTimestamp, repository, playerViewModel) },
                onDismiss = { dismissHandoff(handoffShown, playbackState, lastTimestamp) }
            )
        }

        // Falls back to DEFAULT_LATEST_RELEASE when no release info has been stored in
        // latestRelease.
        if (whatsNewShown.value) {
            WhatsNewDialog(
                release = latestRelease.value ?: DEFAULT_LATEST_RELEASE,
                onDismiss = { dismissWhatsNew(preferences, whatsNewShown) }
            )
        }

        if (onboardingShown.value) {
            OnboardingDialog(
                onDismiss = { dismissOnboarding(preferences, onboardingShown) }
            )
        }

        // The dialog is composed for as long as this flow holds a prompt.
        val preferencePrompt = playerViewModel.preferencePrompt.collectAsState()
        preferencePrompt.value?.let { prompt ->
            PreferencePromptDialog(
                prompt = prompt,
                onConfirm = { confirmPrompt(playerViewModel, it) },
                onDismiss = { dismissPrompt(playerViewModel, it) }
            )
        }

        // The warning state carries the target song and its duplicates. The dialog stays while the
        // state is non-null.
        val duplicateWarning = playerViewModel.duplicateWarningState.collectAsState()
        duplicateWarning.value?.let {
            DuplicateSongDialog(
                currentSong = it.targetSong,
                duplicates = it.duplicates,
                onPlaySong = { targetId -> resolveDuplicate(playerViewModel, targetId) },
                onReplaceSong = { targetId, replaceId -> resolveDuplicateLike(playerViewModel, targetId, replaceId) },
                onDismiss = { dismissDuplicate(playerViewModel) }
            )
        }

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
                currentSongState = currentSongState,
                context = context,
                darkTheme = darkTheme,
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
                displayName = displayName,
                preferencesViewModel = preferencesViewModel,
                currentDestination = currentDestination,
                isCheckingColdStart = isCheckingColdStart,
                showColdStart = showColdStart,
                showQueue = showQueue,
                themeMode = themeMode,
                serverUrl = serverUrl,
                showFullPlayer = showFullPlayer,
                isPlayerRoute = isPlayerRoute,
                currentRoute = currentRoute,
                showLyricsOverlay = showLyricsOverlay,
                lyrics = lyrics,
                currentLyricIndex = currentLyricIndex,
                appVersion = appVersion,
                showUpdateDialog = showUpdateDialog,
                updateProgress = updateProgress,
                innerPadding = innerPadding
            )
        }
    }
    /**
     * The body of the main Scaffold: the navigation rail or bottom bar, the NavHost with every
     * destination, the mini player, and the sheets and dialogs drawn over them.
     */
    @Composable
    private fun mainContentArea(
        navController: NavHostController,
        playerViewModel: PlayerViewModel,
        preferences: UserPreferences,
        scope: CoroutineScope,
        repository: MusicRepository,
        currentSongState: State<Song?>,
        context: Context,
        darkTheme: Boolean,
        searchViewModel: SearchViewModel,
        recognitionViewModel: RecognitionViewModel,
        showBars: Boolean,
        screenType: ScreenType,
        startDestination: String,
        authViewModel: AuthViewModel,
        homeViewModel: HomeViewModel,
        activity: MainActivity,
        contextViewModel: ContextViewModel,
        libraryViewModel: LibraryViewModel,
        displayName: State<String>,
        preferencesViewModel: PreferencesViewModel,
        currentDestination: NavDestination?,
        isCheckingColdStart: MutableState<Boolean>,
        showColdStart: MutableState<Boolean>,
        showQueue: MutableState<Boolean>,
        themeMode: MutableState<String>,
        serverUrl: MutableState<String>,
        showFullPlayer: MutableState<Boolean>,
        isPlayerRoute: Boolean,
        currentRoute: String?,
        showLyricsOverlay: MutableState<Boolean>,
        lyrics: LyricsUiState,
        currentLyricIndex: Int,
        appVersion: MutableState<String?>,
        showUpdateDialog: MutableState<Boolean>,
        updateProgress: MutableState<Float>,
        innerPadding: PaddingValues
    ) {
        // Read once here so the mini player and the lyrics drawer below see the same song in this
        // composition.
        val currentSong = currentSongState.value
        // True while the NavHost is composed; deep links and player requests wait for it.
        val navGraphReady = remember { mutableStateOf(false) }
        // Opened from the search screen's microphone entry.
        val showRecognitionSheet = remember { mutableStateOf(false) }
        // Filled by checkForUpdate. Dismissing the update dialog sets it back to null.
        val latestVersion = remember { mutableStateOf<VersionResponse?>(null) }
        // Set to true when a download starts. downloadApk receives the same state.
        val isDownloading = remember { mutableStateOf(false) }

        // Global update check, once someone is logged in. The dialog opens only for a newer
        // version.
        LaunchedEffect(preferences.isLoggedIn) {
            // Nothing is checked while logged out. The effect reruns when preferences.isLoggedIn
            // reads differently on a later recomposition.
            if (preferences.isLoggedIn) {
                checkForUpdate(context, latestVersion)
                val status = latestVersion.value?.status
                // Only these two statuses open the dialog. A null response or any other status
                // string leaves it closed.
                showUpdateDialog.value = status == "update_available" || status == "force_update"
            }
        }

        // The intent that started the activity is handled once the graph can navigate.
        LaunchedEffect(navGraphReady.value) {
            checkNavGraphReady(navGraphReady)
        }

        // A requested full player opens once a song is loaded; leaving the player drops the
        // request.
        LaunchedEffect(showFullPlayer.value, currentSong, navGraphReady.value) {
            navigateToPlayerIfReady(navController, activity, navGraphReady, showFullPlayer, currentSongState)
        }
        LaunchedEffect(isPlayerRoute) {
            // Covers leaving the player by back or by a tab, so a stale request cannot reopen it.
            if (!isPlayerRoute) showFullPlayer.value = false
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = innerPadding.calculateTopPadding()), // Only top padding from Scaffold
            contentAlignment = Alignment.TopStart
        ) {
            // Adaptive Layout Row
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A. Navigation Rail (Pinned Left)
                if (showBars && screenType != ScreenType.PHONE_PORTRAIT) {
                    // Semi-transparent rail backgrounds as ARGB literals, one for each theme.
                    val railBg = if (darkTheme) Color(0xD912131A) else Color(0xE6FFFFFF)
                    val railContent = MaterialTheme.colorScheme.onSurface

                    // CAR_LANDSCAPE gets a fixed 100 dp rail to hold its 72 dp items. Other
                    // layouts that are not phone portrait use the default width.
                    NavigationRail(
                        modifier = if (screenType == ScreenType.CAR_LANDSCAPE) Modifier.width(100.dp) else Modifier,
                        containerColor = railBg,
                        contentColor = railContent
                    ) {
                        railItems(currentDestination, screenType, navController)
                    }
                }

                // B. Main Content Area: a spinner while the start-up check runs, then the NavHost
                if (isCheckingColdStart.value) {
                    // The NavHost is not composed while the check runs, so it is first built with
                    // the start destination the check settled.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator()
                    }
                } else {
                    // Route strings here are the ones used by the navigate calls, by showBars and
                    // by both tab lists. Renaming one means changing all of them.
                    NavHost(
                        navController = navController,
                        startDestination = startDestination,
                        modifier = Modifier.fillMaxSize()
                    ) {
                composable("setup_wizard") {
                    // Remembered per controller so the wizard receives a stable callback.
                    val onSetupComplete = remember(navController) {
                        {
                            // Drop the wizard from the back stack so back cannot return to it.
                            navController.navigate("login") { popUpTo("setup_wizard", ::configurePopUpInclusive) }
                        }
                    }
                    SetupWizardScreen(preferences, onSetupComplete)
                }
                        composable("login") {
                            loginContent(authViewModel, preferences, homeViewModel, navController, this, it)
                        }
                        // context_id is an Int defaulting to -1 and context_name a nullable String
                        // defaulting to null, so the route matches with or without query values.
                        composable(
                            "coldstart?context_id={context_id}&context_name={context_name}",
                            arguments = listOf(
                                navArgument("context_id", ::configureIntArgument),
                                navArgument("context_name", ::configureNullableStringArgument)
                            )
                        ) {
                            coldStartContent(repository, preferences, navController, showColdStart, this, it)
                        }
                        composable("home") {
                            homeContent(homeViewModel, playerViewModel, navController, activity, this, it)
                        }
                        composable("search") {
                            searchDestination(searchViewModel, playerViewModel, activity, showRecognitionSheet, this, it)
                        }
                        composable("library") {
                            libraryDestination(contextViewModel, libraryViewModel, playerViewModel, activity, navController, this, it)
                        }
                        // player, queue, settings and preferences are added by the companion's
                        // NavGraphBuilder extensions.
                        playerEntry(playerViewModel, navController)
                        queueEntry(playerViewModel, navController)
                        // serverUrl is passed for both serverUrl and serverUrlDraft, so the URL
                        // the settings screen shows and its draft are the same state.
                        settingsEntry(
                            contextViewModel, navController, authViewModel, preferences, activity,
                            homeViewModel, libraryViewModel, themeMode, serverUrl, serverUrl
                        )
                        preferencesEntry(preferencesViewModel, navController)
                    }

                    // Keyed on the controller, so this runs once after the NavHost first composes
                    // and again only if the controller changes.
                    DisposableEffect(navController) {
                        navGraphReady.value = true
                        // Lowers the flag again when this NavHost leaves composition.
                        NavGraphReadyDisposable(navGraphReady)
                    }
                }
            }

            // Overlay: song recognition
            if (showRecognitionSheet.value) {
                // The sheet reads liked ids from the search view model, so its like buttons match
                // the search screen.
                val likedSongIds by searchViewModel.likedSongIds.collectAsState()
                // While the sheet is composed, this effect holds the flag at true. It clears the
                // flag when the sheet leaves composition.
                DisposableEffect(Unit) { recognitionEffect(showRecognitionSheet) }
                // Each closing action (dismiss, play a match or search the query) resets the
                // recognition view model before hiding the sheet, so the next opening starts from
                // a reset state.
                RecognitionBottomSheet(
                    viewModel = recognitionViewModel,
                    likedSongIds = likedSongIds,
                    onDismiss = {
                        recognitionViewModel.reset()
                        dismissRecognition(showRecognitionSheet)
                    },
                    onPausePlayback = { pauseIfPlaying(playerViewModel) },
                    onPlaySong = { song -> onSongRecognized(playerViewModel, recognitionViewModel, showRecognitionSheet, song) },
                    onPlayNext = { song -> onAddNext(playerViewModel, context, song) },
                    onToggleLike = { song -> onToggleLike(searchViewModel, song) },
                    onShareSong = { song -> playerViewModel.shareSong(activity, song) },
                    onSearchQuery = { query -> onQuerySearch(searchViewModel, recognitionViewModel, showRecognitionSheet, query) }
                )
            }

            // Unified Bottom Stack: Player (above Nav) and Navigation Bar (bottom)
            if (showBars) {
                // Aligned to the bottom of the Box, drawn over the NavHost.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                ) {
                    // The mini player shows whenever a song is loaded and the full player is not open
                    if (currentSong != null && !isPlayerRoute) {
                        // Opening the player or queue goes through route guards, so repeated taps
                        // do not stack duplicate player or queue entries.
                        MiniPlayer(
                            playerViewModel = playerViewModel,
                            onShowLyrics = { toggleLyricsPanel(playerViewModel, showLyricsOverlay) },
                            onOpenPlayer = { navigateToPlayer(currentRoute, navController) },
                            onOpenQueue = { navigateToQueueIfNeeded(currentRoute, navController) }
                        )
                    }

                    // BottomNavigationBar: Fixed in the stack bottom slot
                    if (screenType == ScreenType.PHONE_PORTRAIT) {
                        // Only PHONE_PORTRAIT uses the bottom bar. Every other screen type gets
                        // the rail instead, so a layout never shows both.
                        NavigationBar(
                            containerColor = Color(if (darkTheme) 0x990E0F16 else 0xB3FFFFFF),
                            contentColor = MaterialTheme.colorScheme.onSurface,
                            tonalElevation = 0.dp
                        ) {
                            NavigationItems(currentDestination, navController)
                        }
                    }
                }
            }
        }

        // Composed after the main Box, so the drawer is drawn over the bars and the mini player.
        if (showLyricsOverlay.value) {
            // positionMs converts the player's position from seconds to milliseconds. For example,
            // 12.34 s gives 12340.
            LyricsDrawer(
                song = currentSong,
                uiState = lyrics,
                currentIndex = currentLyricIndex,
                onLyricClick = { seekTo(playerViewModel, it) },
                onRetry = { loadLyricsFor(currentSongState, playerViewModel) },
                onRematch = { rematchLyricsFor(currentSongState, playerViewModel) },
                onClose = { closeLyrics(playerViewModel, showLyricsOverlay) },
                positionMs = (playerViewModel.playbackPosition.collectAsState().value * 1000).toLong()
            )
        }

        // Update Dialog
        val updateInfo = latestVersion.value
        // Needs both the flag and a fetched response. forceUpdate is true when the response's
        // force field is set or its status is "force_update".
        if (showUpdateDialog.value && updateInfo != null) {
            UpdateDialog(
                updateInfo = updateInfo,
                forceUpdate = updateInfo.force || updateInfo.status == "force_update",
                downloadProgress = updateProgress.value,
                onUpdate = { downloadUpdate(scope, latestVersion, isDownloading, context, updateProgress) },
                onDismiss = {
                    dismissVersion(latestVersion)
                    showUpdateDialog.value = false
                }
            )
        }

        // Share QR Code Dialog
        val shareData by playerViewModel.shareDialogData.collectAsState()
        // The QR dialog stays while the player view model exposes share data. Closing it asks the
        // view model to dismiss it.
        shareData?.let { data ->
            ShareQrDialog(
                data = data,
                isDarkTheme = darkTheme,
                onClose = { dismissShareDialog(playerViewModel) }
            )
        }

        // A song received through a share code: play it now, next, at the end of the queue, or not
        val pendingShare = playerViewModel.pendingShareSong.collectAsState()
        // Each action runs before dismissPendingShareSong because the share helpers read the song
        // back from pendingShare with a non-null assertion.
        pendingShare.value?.let { song ->
            PendingShareDialog(
                song = song,
                onPlay = {
                    playShareSong(playerViewModel, pendingShare)
                    dismissPendingShareSong(playerViewModel)
                },
                onPlayNext = {
                    insertShareSongNext(playerViewModel, pendingShare)
                    dismissPendingShareSong(playerViewModel)
                },
                onAddToQueue = {
                    addShareSongToQueue(playerViewModel, pendingShare)
                    dismissPendingShareSong(playerViewModel)
                },
                onDismiss = { dismissPendingShareSong(playerViewModel) }
            )
        }
    }
    /**
     * Builds the rail's four tab items and their navigation. NavigationItems does the same for the
     * bottom bar, so the two lists must stay alike.
     */
    @Composable
    private fun ColumnScope.railItems(
        currentDest: androidx.navigation.NavDestination?,
        screenType: ScreenType,
        navController: NavHostController
    ) {
        data class RailItem(val route: String, val label: String, val icon: ImageVector)

        // List order is the order of the rail from top to bottom. Each route must match a
        // composable route registered in mainContentArea's NavHost, or navigate fails at runtime.
        val railItems = listOf(
            RailItem("home", stringResource(R.string.nav_home), Icons.Default.Home),
            RailItem("search", stringResource(R.string.nav_search), Icons.Default.Search),
            RailItem("library", stringResource(R.string.nav_library), Icons.Default.LibraryMusic),
            RailItem("settings", stringResource(R.string.nav_settings), Icons.Default.Settings),
        )
        railItems.forEach { item ->
            val selected = currentDest?.hierarchy?.any { it.route == item.route } == true
            /**
             * Car layouts get larger 72 dp items. Elsewhere the rail items keep their default
             * size.
             */
            val itemModifier = if (screenType == ScreenType.CAR_LANDSCAPE) {
                Modifier.size(72.dp)
            } else {
                Modifier
            }
            val itemColors = NavigationRailItemDefaults.colors(
                selectedIconColor = Color.White,
                selectedTextColor = MidezaPrimaryLight,
                indicatorColor = MidezaPrimary.copy(alpha = 0.35f),
                unselectedIconColor = MidezaTextMuted,
                unselectedTextColor = MidezaTextMuted,
            )
            /**
             * Remembered per controller and route so the rail keeps stable click lambdas across
             * recompositions.
             */
            val onItemClick = remember(navController, item.route) {
                {
                    // Leave the full player before switching to another tab.
                    val currentRoute = navController.currentBackStackEntry?.destination?.route
                    if (currentRoute == "player") {
                        navController.popBackStack()
                    }
                    // Tab navigation: pop back to the start destination while saving the popped
                    // entries, skip pushing a tab already on top, and restore a tab's saved
                    // entries. Example: library, then queue, then tap home, then tap library
                    // brings the saved library entries back.
                    navController.navigate(item.route) {
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
            NavigationRailItem(
                selected = selected,
                onClick = onItemClick,
                icon = { Icon(item.icon, contentDescription = item.label) },
                label = { Text(item.label) },
                colors = itemColors,
                modifier = itemModifier
            )
        }
    }
    /**
     * Used as a function reference for popUpTo, so the route popped to is removed as well.
     */
    private fun configurePopUpInclusive(options: PopUpToBuilder) {
        options.inclusive = true
    }

    @Composable
    private fun loginContent(
        authViewModel: AuthViewModel,
        userPreferences: UserPreferences,
        homeViewModel: HomeViewModel,
        navController: NavHostController,
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Remembered with the objects it closes over, so LoginScreen receives a stable callback.
        val onLoginSuccess = remember(userPreferences, homeViewModel, navController) {
            {
                onLoggedIn(homeViewModel, navController, userPreferences)
            }
        }
        LoginScreen(
            viewModel = authViewModel,
            onLoginSuccess = onLoginSuccess,
        )
    }

    /**
     * Runs after a successful login. It reinstalls the lazy token provider, starts the homepage
     * load, and then replaces login with home.
     */
    private fun onLoggedIn(
        homeViewModel: HomeViewModel,
        navController: NavHostController,
        userPreferences: UserPreferences,
    ) {
        ApiClient.setTokenProvider { userPreferences.token }
        homeViewModel.loadHomepage()
        // Removing login inclusively means back from home does not return to the login screen.
        navController.navigate("home") {
            popUpTo("login") { inclusive = true }
        }
    }

    private fun configureIntArgument(contextArg: NavArgumentBuilder) {
        contextArg.type = NavType.IntType
        // -1 is the no-context value. coldStartContent treats both -1 and 0 as no active context.
        contextArg.defaultValue = -1
    }

    /**
     * The name is nullable with a null default, so a route without context_name still matches.
     */
    private fun configureNullableStringArgument(nameArg: NavArgumentBuilder) {
        nameArg.type = NavType.StringType
        nameArg.nullable = true
        nameArg.defaultValue = null
    }

    @Composable
    private fun coldStartContent(
        musicRepository: MusicRepository,
        userPreferences: UserPreferences,
        navController: NavHostController,
        showColdStart: MutableState<Boolean>,
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Missing arguments fall back to -1, the same value as the argument default.
        val parsedId = backStackEntry.arguments?.getInt("context_id") ?: -1
        val parsedName = backStackEntry.arguments?.getString("context_name")
        // Inside a NavHost destination, viewModel() is scoped to that back stack entry, so each
        // cold-start entry has its own view model.
        val coldStartViewModel: ColdStartViewModel =
            androidx.lifecycle.viewmodel.compose.viewModel(
                factory = ColdStartViewModelFactory(musicRepository, userPreferences)
            )
        // Set on every recomposition before ColdStartScreen reads them. Example:
        // "coldstart?context_id=5&context_name=Work" gives id 5 and name "Work". The start-route
        // form with its defaults gives null and null.
        coldStartViewModel.activeContextId = if (parsedId != -1 && parsedId != 0) parsedId else null
        coldStartViewModel.activeContextName = parsedName

        val onComplete = remember(navController) {
            {
                onColdStartDone(navController, showColdStart)
            }
        }

        ColdStartScreen(
            viewModel = coldStartViewModel,
            onComplete = onComplete,
        )
    }

    /**
     * Clears the flag first because showColdStart is a key of startDestination. Then home replaces
     * the cold-start entry, so back cannot return to the survey.
     */
    private fun onColdStartDone(
        navController: NavHostController,
        showColdStart: MutableState<Boolean>,
    ) {
        showColdStart.value = false
        navController.navigate("home") {
            // popUpTo takes the pattern route because that is how the destination is registered,
            // not the filled-in route that was navigated to.
            popUpTo("coldstart?context_id={context_id}&context_name={context_name}") {
                inclusive = true
            }
        }
    }

    @Composable
    private fun homeContent(
        homeViewModel: HomeViewModel,
        playerViewModel: PlayerViewModel,
        navController: NavHostController,
        activity: MainActivity,
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The home screen's callbacks are remembered per dependency, so HomeScreen receives stable
        // lambdas.
        val onSongPlayed = remember(playerViewModel) {
            { songs: List<Song>, song: Song ->
                playSection(playerViewModel, songs, song)
            }
        }
        val onSearch = remember(navController) { { navigateToSearch(navController) } }
        val onContextTapped = remember(navController) {
            { contextId: Int, contextName: String ->
                navigateToColdStart(navController, contextId, contextName)
            }
        }
        val onShareSong = remember(playerViewModel, activity) {
            { song: Song -> shareSong(playerViewModel, activity, song) }
        }

        HomeScreen(
            viewModel = homeViewModel,
            playerViewModel = playerViewModel,
            onSectionSongClick = onSongPlayed,
            onNavigateToSearch = onSearch,
            onNavigateToColdStart = onContextTapped,
            onShareSong = onShareSong,
        )
    }

    private fun playSection(
        playerViewModel: PlayerViewModel,
        songs: List<Song>,
        song: Song,
    ) {
        // A home section play passes the whole section list and the tapped song to
        // playFromSection.
        playerViewModel.playFromSection(songs, song)
    }

    private fun navigateToSearch(navController: NavHostController) {
        navController.navigate("search")
    }

    private fun navigateToColdStart(
        navController: NavHostController,
        contextId: Int,
        contextName: String,
    ) {
        // Example: contextId 5 and name "Work" give "coldstart?context_id=5&context_name=Work",
        // which matches the registered pattern route.
        navController.navigate("coldstart?context_id=$contextId&context_name=$contextName")
    }

    private fun shareSong(
        playerViewModel: PlayerViewModel,
        activity: MainActivity,
        song: Song,
    ) {
        playerViewModel.shareSong(activity, song)
    }
    // Search destination: wires the search screen's song actions to the player.
    @Composable
    private fun searchDestination(
        searchViewModel: SearchViewModel,
        playerViewModel: PlayerViewModel,
        activity: MainActivity,
        showRecognitionSheet: MutableState<Boolean>,
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Each lambda below forwards one SearchScreen action to a small helper further down.
        val onPlaySong: (Song) -> Unit = { song ->
            playSongNow(playerViewModel, song)
        }
        val onShareSong: (Song) -> Unit = { song ->
            shareSongFrom(playerViewModel, activity, song)
        }
        val onInsertNext: (Song) -> Unit = { song ->
            insertSongNext(playerViewModel, song)
        }
        val onAddToQueue: (Song) -> Unit = { song ->
            addSongToQueue(playerViewModel, song)
        }
        val onPlayFromSearch: (Song) -> Unit = { song ->
            playSongFromSearch(playerViewModel, song)
        }
        val onStartRadio: (Song) -> Unit = { song ->
            startSongRadio(playerViewModel, song)
        }
        val onOpenRecognition: () -> Unit = {
            openRecognitionSheet(showRecognitionSheet)
        }
        val onDuplicate: (TargetSongInfo, List<DuplicateSongItem>) -> Unit = { target, dups ->
            warnDuplicates(playerViewModel, target, dups)
        }
        SearchScreen(
            viewModel            = searchViewModel,
            onPlaySong           = onPlaySong,
            onShareSong          = onShareSong,
            onInsertNext         = onInsertNext,
            onAddToQueue         = onAddToQueue,
            onPlayFromSearch     = onPlayFromSearch,
            onStartRadio         = onStartRadio,
            onOpenRecognition      = onOpenRecognition,
            onTriggerDuplicateWarning = onDuplicate
        )
    }

    /**
     * Plays from position 0 with true as the third argument. playSongFromSearch and
     * playSongFromLibrary make the same call, while the share path passes false.
     */
    private fun playSongNow(model: PlayerViewModel, song: Song) {
        model.playSong(song, 0f, true)
    }

    private fun shareSongFrom(model: PlayerViewModel, activity: MainActivity, song: Song) {
        model.shareSong(activity, song)
    }

    private fun insertSongNext(model: PlayerViewModel, song: Song) {
        model.insertNext(song)
    }

    private fun addSongToQueue(model: PlayerViewModel, song: Song) {
        model.addToQueueEnd(song)
    }

    private fun playSongFromSearch(model: PlayerViewModel, song: Song) {
        model.playSong(song, 0f, true)
    }

    private fun startSongRadio(model: PlayerViewModel, song: Song) {
        model.startArtistRadio(song)
    }

    private fun openRecognitionSheet(showRecognitionSheet: MutableState<Boolean>) {
        // This only ever sets the flag to true. Whoever owns the state has to set it back to false
        // to close the sheet.
        showRecognitionSheet.value = true
    }

    /**
     * mainScreen shows a DuplicateSongDialog while duplicateWarningState holds a value. The
     * library destination raises the same call.
     */
    private fun warnDuplicates(
        model: PlayerViewModel,
        target: TargetSongInfo,
        dups: List<DuplicateSongItem>
    ) {
        model.triggerDuplicateWarning(target, dups)
    }

    // Library destination: wires the library screen's song actions to the player and
    // passes the selected context id (null when it is 0).
    @Composable
    private fun libraryDestination(
        contextViewModel: ContextViewModel,
        libraryViewModel: LibraryViewModel,
        playerViewModel: PlayerViewModel,
        activity: MainActivity,
        controller: NavHostController,
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Collected so that this destination recomposes when the selected context changes.
        val selectedContext = contextViewModel
            .selectedContext
            .collectAsState()
        val onPlaySection: (List<Song>, Song) -> Unit = { songs, song ->
            playSectionFromLibrary(playerViewModel, songs, song)
        }
        val onPlayHistory: (List<Song>, Song) -> Unit = { songs, song ->
            playFromHistory(playerViewModel, songs, song)
        }
        val onPlaySong: (Song) -> Unit = { song ->
            playSongFromLibrary(playerViewModel, song)
        }
        val onStartRadio: (Song) -> Unit = { song ->
            startLibraryRadio(playerViewModel, song)
        }
        val onShare: (Song) -> Unit = { song ->
            shareLibrarySong(playerViewModel, activity, song)
        }
        val onDuplicate: (TargetSongInfo, List<DuplicateSongItem>) -> Unit = { target, dups ->
            warnLibraryDuplicates(playerViewModel, target, dups)
        }
        val onBack: () -> Unit = {
            goBack(controller)
        }
        val id = selectedContext.value.id
        // A context id of 0 is passed on as null. For example, id 3 gives 3 and id 0 gives null.
        val selectedId = if (id != 0) id else null
        LibraryScreen(
            viewModel      = libraryViewModel,
            onPlaySection  = onPlaySection,
            onPlayHistory  = onPlayHistory,
            onPlaySong     = onPlaySong,
            onStartRadio   = onStartRadio,
            onShare        = onShare,
            onTriggerDuplicateWarning = onDuplicate,
            onBack         = onBack,
            selectedContextId = selectedId
        )
    }

    private fun playSectionFromLibrary(model: PlayerViewModel, songs: List<Song>, song: Song) {
        model.playFromSection(songs, song)
    }

    private fun playFromHistory(model: PlayerViewModel, songs: List<Song>, song: Song) {
        // History plays go through the same playFromSection call as section plays. The list and the
        // chosen song are passed on unchanged.
        model.playFromSection(songs, song)
    }

    private fun playSongFromLibrary(model: PlayerViewModel, song: Song) {
        model.playSong(song, 0f, true)
    }

    private fun startLibraryRadio(model: PlayerViewModel, song: Song) {
        model.startArtistRadio(song)
    }

    private fun shareLibrarySong(model: PlayerViewModel, activity: MainActivity, song: Song) {
        model.shareSong(activity, song)
    }

    private fun warnLibraryDuplicates(
        model: PlayerViewModel,
        target: TargetSongInfo,
        dups: List<DuplicateSongItem>
    ) {
        model.triggerDuplicateWarning(target, dups)
    }

    private fun goBack(controller: NavHostController) {
        controller.popBackStack()
    }
    /**
     * Flips the overlay flag and tells the player view model the new value, keeping both in step.
     * closeLyrics does the same with false.
     */
    private fun toggleLyricsPanel(model: PlayerViewModel, lyricsOpenState: MutableState<Boolean>) {
        val newValue = !lyricsOpenState.value
        lyricsOpenState.value = newValue
        model.setLyricsActive(newValue)
    }

    /**
     * Guarded so repeated taps while the queue is on top do not stack copies of it.
     */
    private fun navigateToQueueIfNeeded(currentRoute: String?, controller: NavHostController) {
        if (currentRoute != "queue") {
            controller.navigate("queue")
        }
    }

    /**
     * Bottom-bar counterpart of railItems: the same four routes in the same order, with their own
     * colors.
     */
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
                // A tab is selected when the destination or any parent graph has its route. A null
                // destination selects no tab.
                it.route == route
            } ?: false
            val itemColors = NavigationBarItemDefaults.colors(
                selectedIconColor = MidezaPrimary,
                selectedTextColor = MidezaPrimary,
                indicatorColor = MidezaPrimary.copy(alpha = 0.2f),
                unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Remembered per controller and route so the bar item's click lambda stays stable.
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
            popUpTo(navController.graph.findStartDestination().id) {
                saveState = true
            }
            launchSingleTop = true
            restoreState = true
        }
    }

    /**
     * The lyric click gives milliseconds and the player seeks in seconds. For example, 83500 ms
     * becomes 83.5.
     */
    private fun seekTo(model: PlayerViewModel, position: Long) {
        model.seekTo(position / 1000f)
    }

    /**
     * Does nothing when no song is loaded. Otherwise it requests lyrics for the current song id;
     * rematchLyricsFor follows the same pattern.
     */
    private fun loadLyricsFor(songState: State<Song?>, model: PlayerViewModel) {
        songState.value?.let { model.loadLyrics(it.songId) }
    }

    private fun rematchLyricsFor(songState: State<Song?>, model: PlayerViewModel) {
        songState.value?.let { model.rematchLyrics(it.songId) }
    }

    private fun closeLyrics(model: PlayerViewModel, lyricsOpenState: MutableState<Boolean>) {
        lyricsOpenState.value = false
        model.setLyricsActive(false)
    }

    /**
     * Marks the download as running, then hands the URL, the progress state and the running flag
     * to downloadApk in the composition's coroutine scope.
     */
    private fun downloadUpdate(
        scope: CoroutineScope,
        latestVersion: MutableState<VersionResponse?>,
        isDownloading: MutableState<Boolean>,
        context: Context,
        downloadProgress: MutableState<Float>
    ) {
        // The fixed relative path is used when the response has no download URL or has already
        // been cleared.
        val downloadUrl = latestVersion.value?.downloadUrl ?: "/mideza/mideza-last.apk"
        isDownloading.value = true
        scope.launch {
            downloadApk(context, downloadUrl, downloadProgress, isDownloading)
        }
    }

    /**
     * Clearing the response also hides the dialog, since the dialog is composed only with a
     * non-null response.
     */
    private fun dismissVersion(latestVersion: MutableState<VersionResponse?>) {
        latestVersion.value = null
    }

    // Share dialog helpers
    private fun dismissShareDialog(model: PlayerViewModel) {
        model.dismissShareDialog()
    }
    /**
     * These three helpers are called only from the pending-share dialog, which is composed only
     * while pendingShare holds a song. The assertion throws if the song has been cleared.
     */
    private fun playShareSong(model: PlayerViewModel, shareSongState: State<Song?>) {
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
    internal fun handleIntent(intent: Intent?) {
        // A null intent is ignored.
        if (intent == null) return
        // Only the flag is set here. content opens the player once a song is loaded.
        if (intent.action == "ACTION_SHOW_PLAYER") {
            navigateToPlayer.value = true
        }
        // Lookup order is the share_code, code and id query parameters, then the last path
        // segment. Example: a link ending in /s/AB12 gives "AB12", and one ending in /s gives "s",
        // which is rejected.
        intent.data?.let { uri: Uri ->
            val shareId = uri.getQueryParameter("share_code")
                ?: uri.getQueryParameter("code")
                ?: uri.getQueryParameter("id")
                ?: uri.lastPathSegment
            shareId?.let {
                // Empty values and the bare segments "s" and "share" are skipped, so a link to the
                // share path itself sets no code.
                if (it.isNotEmpty() && it != "s" && it != "share") {
                    incomingShareCode.value = it
                }
            }
            // An intent with data never falls through to the extra, even when no code was found in
            // the URI.
            return
        }
        // Without data, a non-empty share_code string extra is used. An empty or missing extra
        // sets nothing.
        if (intent.hasExtra("share_code")) {
            intent.getStringExtra("share_code")?.takeIf { it.isNotEmpty() }?.let { incomingShareCode.value = it }
        }
    }
    /**
     * Helpers that need no activity instance, because everything they touch is passed in.
     */
    companion object {
        /**
         * Guarded and single-top, so tapping the mini player while already on the player adds no
         * entry.
         */
        fun navigateToPlayer(currentRoute: String?, navController: NavHostController) {
            if (currentRoute != "player") {
                navController.navigate("player") { launchSingleTop = true }
            }
        }

        /**
         * Reads the current play state once. Nothing happens when playback is already paused.
         */
        fun pauseIfPlaying(playerViewModel: PlayerViewModel) {
            if (playerViewModel.isPlaying.value) playerViewModel.pause()
        }

        fun dismissRecognition(showRecognitionSheet: MutableState<Boolean>) {
            showRecognitionSheet.value = false
        }

        /**
         * Plays the recognized song with playSong's default arguments, then resets recognition and
         * closes the sheet.
         */
        fun onSongRecognized(playerViewModel: PlayerViewModel, recognitionVm: RecognitionViewModel, showRecognitionSheet: MutableState<Boolean>, song: Song) {
            playerViewModel.playSong(song)
            recognitionVm.reset()
            showRecognitionSheet.value = false
        }

        fun onToggleLike(searchViewModel: SearchViewModel, song: Song) {
            searchViewModel.toggleLike(song)
        }

        /**
         * Adds the song after the current one and confirms with a short toast built from a string
         * resource.
         */
        fun onAddNext(playerViewModel: PlayerViewModel, context: Context, song: Song) {
            playerViewModel.insertNext(song)
            Toast.makeText(context, context.getString(R.string.recognize_added_next), Toast.LENGTH_SHORT).show()
        }

        /**
         * Copies the query into the search field state before searching, then closes recognition
         * the same way the other exits do.
         */
        fun onQuerySearch(searchViewModel: SearchViewModel, recognitionVm: RecognitionViewModel, showRecognitionSheet: MutableState<Boolean>, query: String) {
            searchViewModel.query.value = query; searchViewModel.search(query)
            recognitionVm.reset(); showRecognitionSheet.value = false
        }



        /**
         * Ties the flag to the sheet's composition: true on enter and false on dispose.
         */
        fun DisposableEffectScope.recognitionEffect(showRecognitionSheet: MutableState<Boolean>): androidx.compose.runtime.DisposableEffectResult {
            showRecognitionSheet.value = true
            return onDispose { showRecognitionSheet.value = false }
        }



        fun NavGraphBuilder.playerEntry(playerViewModel: PlayerViewModel, navController: NavHostController) {
            composable("player") {
                // Closing pops the player. The queue opens on top of it, so back from the queue
                // returns to the player.
                PlayerScreen(viewModel = playerViewModel, onClose = { navController.popBackStack() }, onShowQueue = { navController.navigate("queue") })
            }
        }

        fun NavGraphBuilder.queueEntry(playerViewModel: PlayerViewModel, navController: NavHostController) {
            composable("queue") {
                QueueScreen(viewModel = playerViewModel, onBack = { navController.popBackStack() })
            }
        }

        /**
         * Registers the settings route. Its handlers apply changes to live state and preferences
         * immediately.
         */
        fun NavGraphBuilder.settingsEntry(
            contextViewModel: ContextViewModel,
            navController: NavHostController,
            authViewModel: AuthViewModel,
            userPreferences: UserPreferences,
            activity: MainActivity,
            homeViewModel: HomeViewModel,
            libraryViewModel: LibraryViewModel,
            themeMode: MutableState<String>,
            serverUrl: State<String>,
            serverUrlDraft: MutableState<String>
        ) {
            composable("settings") {
                // Collected inside the destination, so the server URL handler uses the current
                // context id.
                val currentContext by contextViewModel.selectedContext.collectAsState()
                // A theme change sets the live themeMode, which recomposes the root with a new
                // darkTheme, and stores the preference. A server URL change writes preferences,
                // which ApiClient's URL provider reads. It then shows a fixed toast and reloads
                // home, liked songs, history and contexts, passing a context id of 0 as null.
                SettingsScreen(
                    onBack = { navController.popBackStack() },
                    onLogout = {
                        authViewModel.logout()
                        navController.navigate("login") { popUpTo(0) { inclusive = true } }
                    },
                    themeMode = themeMode.value,
                    onThemeModeChange = { 
                        themeMode.value = it
                        userPreferences.themeMode = it
                    },
                    serverUrl = serverUrl.value,
                    onNavigateToPreferences = { navController.navigate("preferences") },
                    contextViewModel = contextViewModel,
                    serverUrlDraft = serverUrlDraft.value,
                    onServerUrlChange = { url ->
                        userPreferences.serverUrl = url
                        serverUrlDraft.value = url
                        android.widget.Toast.makeText(activity, "🌐 伺服器網址已更新，正在重新載入資料庫與推薦清單...", android.widget.Toast.LENGTH_SHORT).show()
                        // A context id of 0 means no context is selected
                        val actualContextId = currentContext.id.takeIf { it != 0 }
                        homeViewModel.loadHomepage(contextId = actualContextId)
                        libraryViewModel.loadLikedSongs(contextId = actualContextId)
                        libraryViewModel.loadPlaybackHistory()
                        contextViewModel.loadContexts()
                    }
                )
            }
        }

        /**
         * Registers the preferences route; its back action pops the route off the stack.
         */
        fun NavGraphBuilder.preferencesEntry(prefsViewModel: PreferencesViewModel, navController: NavHostController) {
            composable("preferences") {
                PreferencesScreen(viewModel = prefsViewModel, onBack = { navController.popBackStack() })
            }
        }
    }
}
