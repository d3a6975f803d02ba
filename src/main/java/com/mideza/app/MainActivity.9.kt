package com.mideza.app

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.Song
import com.mideza.app.ui.screens.PlayerScreen
import com.mideza.app.ui.screens.PreferencesScreen
import com.mideza.app.ui.screens.QueueScreen
import com.mideza.app.ui.screens.SettingsScreen
import com.mideza.app.ui.viewmodel.AuthViewModel
import com.mideza.app.ui.viewmodel.ContextViewModel
import com.mideza.app.ui.viewmodel.HomeViewModel
import com.mideza.app.ui.viewmodel.LibraryViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel
import com.mideza.app.ui.viewmodel.PreferencesViewModel
import com.mideza.app.ui.viewmodel.RecognitionViewModel
import com.mideza.app.ui.viewmodel.SearchViewModel

class MainActivity : AppCompatActivity() {

    companion object {
        fun navigateToPlayer(currentRoute: String?, navController: NavHostController) {
            // Skips navigating when the player is already current; launchSingleTop also keeps a
            // second player entry off the back stack.
            if (currentRoute != "player") {
                navController.navigate("player") { launchSingleTop = true }
            }
        }

        fun pauseIfPlaying(playerViewModel: PlayerViewModel) {
            // Calls pause only while playing, so when idle it does nothing.
            if (playerViewModel.isPlaying.value) playerViewModel.pause()
        }

        fun dismissRecognition(isRecognizing: MutableState<Boolean>) {
            isRecognizing.value = false
        }

        /**
         * Starts playback first, then clears the recognition state and closes the overlay.
         */
        fun onSongRecognized(playerViewModel: PlayerViewModel, recognitionVm: RecognitionViewModel, isRecognizing: MutableState<Boolean>, song: Song) {
            playerViewModel.playSong(song, prefetch = true)
            recognitionVm.reset()
            isRecognizing.value = false
        }

        fun onToggleLike(searchViewModel: SearchViewModel, song: Song) {
            searchViewModel.toggleLike(song)
        }

        fun onAddNext(playerViewModel: PlayerViewModel, context: Context, song: Song) {
            playerViewModel.insertNext(song)
            Toast.makeText(context, context.getString(R.string.recognize_added_next), Toast.LENGTH_SHORT).show()
        }

        /**
         * Puts the recognized text into the query field so it matches the results, then dismisses
         * recognition like a successful match.
         */
        fun onQuerySearch(searchViewModel: SearchViewModel, recognitionVm: RecognitionViewModel, isRecognizing: MutableState<Boolean>, query: String) {
            searchViewModel.query.value = query; searchViewModel.search(query)
            recognitionVm.reset(); isRecognizing.value = false
        }



        /**
         * Raises the recognizing flag when the effect enters composition and always lowers it on
         * dispose, so leaving the screen can't leave the flag stuck at true.
         */
        fun DisposableEffectScope.recognitionEffect(isRecognizing: MutableState<Boolean>): androidx.compose.runtime.DisposableEffectResult {
            isRecognizing.value = true
            return onDispose { isRecognizing.value = false }
        }



        fun NavGraphBuilder.playerEntry(playerViewModel: PlayerViewModel, navController: NavHostController) {
            composable("player") {
                PlayerScreen(viewModel = playerViewModel, onClose = { navController.popBackStack() }, onShowQueue = { navController.navigate("queue") })
            }
        }

        fun NavGraphBuilder.queueEntry(playerViewModel: PlayerViewModel, navController: NavHostController) {
            composable("queue") {
                QueueScreen(viewModel = playerViewModel, onBack = { navController.popBackStack() })
            }
        }

        /**
         * The theme change updates the state first so the UI switches at once, then persists it
         * for later launches.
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
                // Collected here so the server URL callback reads the context selected at click
                // time, not when the entry was built.
                val currentContext by contextViewModel.selectedContext.collectAsState()
                // Logout pops everything up to the graph root, inclusive, so Back from login can't
                // return to signed-in screens. A server URL change saves the URL, then reloads
                // home, liked songs, history and contexts so none keep data from the old server.
                SettingsScreen(
                    onBack = { navController.popBackStack() },
                    onLogout = {
                        authViewModel.logout()
                        navController.navigate("login") { popUpTo(0) { inclusive = true } }
                    },
                    themeMode = themeMode.value,
                    onThemeModeChange = { 
                        themeMode.value = it
                        userPreferences.setThemeMode(it) 
                    },
                    serverUrl = serverUrl.value,
                    onNavigateToPreferences = { navController.navigate("preferences") },
                    contextViewModel = contextViewModel,
                    serverUrlDraft = serverUrlDraft.value,
                    onServerUrlChange = { url ->
                        userPreferences.setServerUrl(url)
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

        fun NavGraphBuilder.preferencesEntry(prefsViewModel: PreferencesViewModel, navController: NavHostController) {
            composable("preferences") {
                PreferencesScreen(viewModel = prefsViewModel, onBack = { navController.popBackStack() })
            }
        }
    }
}
