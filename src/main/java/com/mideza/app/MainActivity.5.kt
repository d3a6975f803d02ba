package com.mideza.app

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.composables.icons.lucide.Home
import com.composables.icons.lucide.Lucide
import com.mideza.app.data.api.VersionResponse
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.ui.components.LyricsDrawer
import com.mideza.app.ui.components.MiniPlayer
import com.mideza.app.ui.components.RecognitionBottomSheet
import com.mideza.app.ui.components.UpdateDialog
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

class MainActivity : AppCompatActivity() {

    private lateinit var userPreferences: UserPreferences
    private lateinit var preferencesViewModel: PreferencesViewModel
    private lateinit var appViewModel: AppViewModel
    private var initialAction by mutableStateOf<Intent?>(null)
    
    private var isDarkTheme by mutableStateOf(false)
    private var pendingDynamicColor = false

    private fun handleIntent(intent: Intent?) {
        // Stored in Compose state so the LaunchedEffect keyed on initialAction in MainContent
        // reruns for each new intent.
        initialAction = intent
    }

    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    @Composable
    private fun MainContent(
        initialAction: Intent?,
        userPreferences: UserPreferences,
        preferencesViewModel: PreferencesViewModel,
        availableWidthSize: WindowWidthSizeClass,
        pendingNavAction: MutableState<NavAction?>,
        onThemeChanged: (Boolean) -> Unit,
        onDynamicColorChanged: (Boolean) -> Unit,
        context: Context,
        authViewModel: AuthViewModel,
        isDarkTheme: Boolean
    ) {
        // Local state for player and navigation visibility
        val playerViewModel: PlayerViewModel = hiltViewModel()
        val currentSong by playerViewModel.currentSong.collectAsState()
        val navController = rememberNavController()
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination
        // Before the back stack has an entry, the route is "". That is neither Login nor Carousel,
        // so the navigation shell shows until the first destination is known.
        val currentRoute = currentDestination?.route ?: ""
        
        val isInPlayerRoute = currentRoute == Screen.BigPlayer.route
        val isPlaybackActive = currentSong != null
        // The full player counts as shown only when on the BigPlayer route with a song loaded.
        // With no song, the mini player is hidden anyway because currentSong is null.
        val isFullPlayerShown = isInPlayerRoute && isPlaybackActive
        
        // Hide navigation shell on Login and Carousel screens
        val showNavigation = currentRoute != Screen.Login.route && currentRoute != Screen.Carousel.route

        // Lyrics state and line index are collected here so the drawer follows the current song
        // without its own collection.
        val currentLyricsUiState by playerViewModel.currentSongLyrics.collectAsState()
        val currentLyricIndex by playerViewModel.currentLyricIndex.collectAsState()
        var showInlineLyrics by remember { mutableStateOf(true) }
        
        var showRecognitionSheet by remember { mutableStateOf(false) }

        // Screen-level view models are created here and passed into the nav graph, so every
        // destination shares the same instances.
        val homeViewModel: HomeViewModel = hiltViewModel()
        val searchViewModel: SearchViewModel = hiltViewModel()
        val contextViewModel: ContextViewModel = hiltViewModel()
        
        val scope = rememberCoroutineScope()
        val libraryViewModel: LibraryViewModel = hiltViewModel()
        val recognitionViewModel: RecognitionViewModel = hiltViewModel()

        // UI State
        var lastMusicRoute by remember { mutableStateOf(Screen.Home.route) }

        val serverUrl by userPreferences.serverUrl.collectAsState(initial = null)
        val isLoggedIn = userPreferences.isLoggedIn
        val hasCompletedWalkthrough by userPreferences.hasCompletedWalkthrough.collectAsState(initial = false)

        // Global Update State
        val updateViewModel: UpdateViewModel = hiltViewModel()
        var updateInfo by remember { mutableStateOf<VersionResponse?>(null) }
        var forceUpdate by remember { mutableStateOf(false) }
        var downloadProgress by remember { mutableFloatStateOf(0f) }

        // Branch order matters: a "local" server or a logged-in user goes straight to Home, even
        // with the walkthrough unfinished. Until the stored values arrive, serverUrl is null and
        // hasCompletedWalkthrough is false, so the first composition can choose Carousel. Keyed on
        // all three so the start route is recomputed when any of them changes.
        val initialRoute = remember(serverUrl, isLoggedIn, hasCompletedWalkthrough) {
            // Start at Home when logged in or running locally, otherwise onboarding or login
            if (serverUrl == "local" || isLoggedIn) Screen.Home.route
            else if (serverUrl == null || !hasCompletedWalkthrough) Screen.Carousel.route
            else Screen.Login.route
        }

        // A new repository is built only when context changes.
        val musicRepository = remember(context) { com.mideza.app.data.repository.MusicRepository(context) }

        // Dynamic Layout calculation
        val layoutCalc = calculateWindowWudget(availableWidthSize)
        // PHONE_PORTRAIT gets the bottom bar. Every other type gets the rail, which is fixed at
        // 100.dp with readability items for CAR_LANDSCAPE.
        val screenType = layoutCalc.screenType

        // Handle pending notification intents
        LaunchedEffect(initialAction) {
            // Only the four library actions queue navigation. Any other or missing action is
            // ignored. The effect reruns only when a different Intent instance is stored.
            if (initialAction != null) {
                initialAction.action?.let { action ->
                    when (action) {
                        PlaybackService.ACTION_FAVORITES -> 
                            pendingNavAction.value = NavAction(Screen.Library.route) { libraryViewModel.setFilter(LibraryViewModel.LibraryFilter.FAVORITES) }
                        PlaybackService.ACTION_PLAYLISTS -> 
                            pendingNavAction.value = NavAction(Screen.Library.route) { libraryViewModel.setFilter(LibraryViewModel.LibraryFilter.PLAYLISTS) }
                        PlaybackService.ACTION_ARTISTS -> 
                            pendingNavAction.value = NavAction(Screen.Library.route) { libraryViewModel.setFilter(LibraryViewModel.LibraryFilter.ARTISTS) }
                        PlaybackService.ACTION_ALBUMS -> 
                            pendingNavAction.value = NavAction(Screen.Library.route) { libraryViewModel.setFilter(LibraryViewModel.LibraryFilter.ALBUMS) }
                    }
                }
            }
        }

        // Global Update Check
        LaunchedEffect(Unit) {
            // Keyed on Unit, so isLoggedIn is read only on the first composition. Logging in later
            // in the same composition does not start an update check.
            if (isLoggedIn) {
                android.util.Log.d("MainActivity", "Checking for updates...")
                val serverUpdate = updateViewModel.checkUpdate()
                if (serverUpdate != null) {
                    android.util.Log.d("MainActivity", "Update available: ${serverUpdate.version} (Force: ${serverUpdate.isForceUpdate})")
                } else {
                    android.util.Log.d("MainActivity", "No updates available.")
                }
                updateInfo = serverUpdate
                forceUpdate = serverUpdate?.isForceUpdate ?: false
            }
        }

        var isLoading by remember { mutableStateOf(true) }

        // This runs after the first frame and again whenever isLoggedIn changes, and always sets
        // false. The spinner below therefore covers at most the first frame for a logged-in user.
        LaunchedEffect(isLoggedIn) {
            isLoading = false
        }

        // 1. Scaffold & Content Layout
        Scaffold(
            snackbarHost = {
                SnackbarHost(
                    hostState = appViewModel.snackbarHostState,
                    snackbar = { data -> LysCompactSnackbar(snackbarData = data) }
                )
            }
        ) { innerPadding ->
            // 2. Main Content Flow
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
                    verticalAlignment = androidx.compose.ui.Alignment.Top,
                ) {
                    // A. Navigation Rail (Pinned Left)
                    if (showNavigation && screenType != ScreenType.PHONE_PORTRAIT) {
                        // The top byte is alpha: 0xD9 = 217/255, about 85% opaque, and 0xE6 =
                        // 230/255, about 90%.
                        val railBg = if (isDarkTheme) Color(0xD912131A) else Color(0xE6FFFFFF)
                        val railContent = MaterialTheme.colorScheme.onSurface

                        NavigationRail(
                            modifier = if (screenType == ScreenType.CAR_LANDSCAPE) Modifier.width(100.dp) else Modifier,
                            containerColor = railBg,
                            contentColor = railContent
                        ) {
                            // Manage is left out here and added as a separate My Space item after
                            // the loop. The phone bottom bar below keeps the full list.
                            val items = Screen.bottomNavItems.filter { it != Screen.Manage }
                            items.forEach { screen ->
                                val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
                                
                                // Use shared Design System component
                                CompactNavigationRailItem(
                                    selected = selected,
                                    onClick = { navigateWithBottomNav(navController, screen.route) },
                                    iconVector = screen.icon,
                                    iconRes = screen.iconRes,
                                    label = stringResource(screen.labelRes),
                                    isReadability = screenType == ScreenType.CAR_LANDSCAPE
                                )
                            }
                            
                            // My Space (Consolidated)
                            val isManageActive = currentDestination?.hierarchy?.any { it.route == Screen.Manage.route } == true
                            CompactNavigationRailItem(
                                selected = isManageActive,
                                onClick = { navController.navigate(Screen.Manage.route) },
                                iconVector = Lucide.Home,
                                iconRes = R.drawable.ic_nav_library,
                                label = stringResource(R.string.my_space),
                                isReadability = screenType == ScreenType.CAR_LANDSCAPE
                            )
                        }
                    }

                    // B. Main Content Area (Dynamic NavHost)
                    if (isLoading && userPreferences.isLoggedIn) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    } else {
                        // Use a unified NavHost
                        val navGraphBuilder = { builder: NavGraphBuilder ->
                            with(com.mideza.app.ui.navigation.AppNavigation) {
                                builder.setupGraph(
                                    userPreferences,
                                    navController,
                                    authViewModel,
                                    homeViewModel,
                                    musicRepository,
                                    pendingNavAction,
                                    playerViewModel,
                                    this@MainActivity,
                                    searchViewModel,
                                    { showRecognitionSheet = it },
                                    contextViewModel,
                                    libraryViewModel,
                                    { lastMusicRoute = it },
                                    { isFullPlayerShown },
                                    preferencesViewModel
                                )
                            }
                        }

                        NavHost(
                            navController = navController,
                            startDestination = initialRoute,
                            modifier = Modifier.fillMaxSize(),
                            builder = navGraphBuilder
                        )

                        // Clear any pending navigation action when the nav host leaves composition
                        DisposableEffect(navController) {
                            // Drops a queued NavAction when this NavHost leaves composition, so it
                            // is not replayed against a different controller.
                            onDispose {
                                pendingNavAction.value = null
                            }
                        }
                    }
                }

                // 3. Overlay / Floating Layers (Recognition, Mini Player)
                if (showRecognitionSheet) {
                    // Liked IDs are collected only while the sheet is on screen.
                    val likedSongIds by searchViewModel.likedSongIds.collectAsState()
                    val ctx = LocalContext.current
                    RecognitionBottomSheet(
                        viewModel = recognitionViewModel,
                        likedSongIds = likedSongIds,
                        onDismiss = { showRecognitionSheet = false },
                        onPausePlayback = { playerViewModel.pause() },
                        onPlaySong = { song ->
                            playerViewModel.playSong(listOf(song), 0)
                            recognitionViewModel.reset()
                            showRecognitionSheet = false
                        },
                        onSearchSong = { song ->
                            searchViewModel.updateQuery("${song.title} ${song.artist}")
                        },
                        onShareSong = { song ->
                            playerViewModel.shareSong(song, ctx)
                        },
                        onSearchQuery = { query ->
                            searchViewModel.updateQuery(query)
                            recognitionViewModel.reset()
                            showRecognitionSheet = false
                        }
                    )
                }

                // Unified Bottom Stack: Player (above Nav) and Navigation Bar (bottom)
                if (showNavigation) {
                    // Aligned to the bottom of the Box, drawn over the NavHost. The Scaffold
                    // contributes only top padding, so this stack sits on the bottom edge.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                    ) {
                        // PERSISTENT MINI PLAYER: Disappears only when navigated to the huge Player view
                        if (currentSong != null && !isFullPlayerShown) {
                            MiniPlayer(
                                playerViewModel = playerViewModel,
                                onShowLyrics = { showInlineLyrics = true },
                                onOpenPlayer = {
                                    if (currentRoute != Screen.BigPlayer.route) navController.navigate(Screen.BigPlayer.route)
                                },
                                onOpenQueue = {
                                    if (currentRoute != Screen.Queue.route) navController.navigate(Screen.Queue.route)
                                }
                            )
                        }

                        // BottomNavigationBar: Fixed in the stack bottom slot
                        if (screenType == ScreenType.PHONE_PORTRAIT) {
                            NavigationBar(
                                containerColor = Color(if (isDarkTheme) 0x990E0F16 else 0xB3FFFFFF),
                                contentColor = MaterialTheme.colorScheme.onSurface,
                                tonalElevation = 0.dp
                            ) {
                                val items = Screen.bottomNavItems
                                items.forEach { screen ->
                                    val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true
                                    NavigationBarItem(
                                        icon = { ScreenIcon(screen.iconRes, screen.icon, modifier = Modifier.size(24.dp)) },
                                        label = { 
                                            Text(
                                                text = stringResource(screen.labelRes),
                                                maxLines = 1,
                                                softWrap = false,
                                                fontSize = 10.sp,
                                                modifier = Modifier.padding(horizontal = 0.dp)
                                            ) 
                                        },
                                        selected = selected,
                                        onClick = {
                                            navigateWithBottomNav(navController, screen.route)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // showInlineLyrics starts true, so the drawer is composed from the first frame, even
            // with no song. Play/pause and skip do nothing while currentSong is null.
            if (showInlineLyrics) {
                LyricsDrawer(
                    song = currentSong,
                    lyricsUiState = currentLyricsUiState,
                    currentLyricIndex = currentLyricIndex,
                    onSeek = { 
                        playerViewModel.seekTo(it)
                    },
                    onPlayPause = { 
                        if (currentSong != null) playerViewModel.togglePlayPause()
                    },
                    onSkip = {
                        if (currentSong != null) playerViewModel.skipNext()
                    },
                    onClose = { showInlineLyrics = false }
                )
            }
            
            // Update Dialog
            if (updateInfo != null) {
                UpdateDialog(
                    updateInfo = updateInfo!!,
                    forceUpdate = forceUpdate,
                    downloadProgress = downloadProgress,
                    onUpdate = {
                        scope.launch {
                            // The coroutine re-reads updateInfo, so a dismissal before it starts
                            // downloads nothing. scope comes from rememberCoroutineScope, so
                            // leaving composition cancels the download.
                            updateInfo?.let { info ->
                                updateViewModel.downloadAndInstallUpdate(info, context) { progress ->
                                    downloadProgress = progress
                                }
                            }
                        }
                    },
                    onDismiss = {
                        updateInfo = null
                    }
                )
            }
            
            // Share QR Code Dialog
            val shareData by playerViewModel.shareDialogData.collectAsState()
            shareData?.let { data ->
                com.mideza.app.ui.components.ShareQrDialog(
                    data = data,
                    isDarkTheme = isDarkTheme,
                    onClose = { playerViewModel.closeShareDialog() }
                )
            }

            // Global Share Action Prompt
            val pendingShare by playerViewModel.pendingShareSong.collectAsState()
            if (pendingShare != null) {
                // Every share choice performs its action first and then clears the pending song.
                // Dismiss only clears it.
                com.mideza.app.ui.components.ShareActionPromptDialog(
                    song = pendingShare!!,
                    isDarkTheme = isDarkTheme,
                    onShareQr = {
                        pendingShare?.let { playerViewModel.openShareDialog(it) }
                        playerViewModel.setPendingShareSong(null)
                    },
                    onShareLink = { 
                        pendingShare?.let { playerViewModel.shareLink(it) }
                        playerViewModel.setPendingShareSong(null)
                    },
                    onShareImage = {
                        pendingShare?.let { playerViewModel.shareImage(it) }
                        playerViewModel.setPendingShareSong(null)
                    },
                    onDismiss = { playerViewModel.setPendingShareSong(null) }
                )
            }
        }
    }

}
