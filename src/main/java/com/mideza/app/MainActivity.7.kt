package com.mideza.app

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.PopUpToBuilder
import com.mideza.app.data.api.ApiClient
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.Song
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.screens.ColdStartScreen
import com.mideza.app.ui.screens.HomeScreen
import com.mideza.app.ui.screens.LoginScreen
import com.mideza.app.ui.viewmodel.AuthViewModel
import com.mideza.app.ui.viewmodel.ColdStartViewModel
import com.mideza.app.ui.viewmodel.HomeViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel

class MainActivity: AppCompatActivity() {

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
        // Keyed on everything the lambda captures, so LoginScreen gets the same callback instance
        // across recompositions.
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

    private fun onLoggedIn(
        homeViewModel: HomeViewModel,
        navController: NavHostController,
        userPreferences: UserPreferences,
    ) {
        // Installed before loadHomepage is called; swapping the two lets that call run before the
        // provider is set.
        ApiClient.setTokenProvider { userPreferences.getToken() }
        homeViewModel.loadHomepage()
        navController.navigate("home") {
            // Inclusive drops login from the back stack, so back from home leaves the app instead
            // of showing login again.
            popUpTo("login") { inclusive = true }
        }
    }

    private fun configureIntArgument(contextArg: NavArgumentBuilder) {
        contextArg.type = NavType.IntType
        // -1 marks "no context" and is mapped to null in coldStartContent.
        contextArg.defaultValue = -1
    }

    private fun configureNullableStringArgument(navArgument: NavArgumentBuilder) {
        navArgument.type = NavType.StringType
        navArgument.nullable = true
        // A missing context_name arrives as null, which is passed on to the view model unchanged.
        navArgument.defaultValue = null
    }

    @Composable
    private fun coldStartContent(
        musicRepository: MusicRepository,
        userPreferences: UserPreferences,
        navController: NavHostController,
        isOnline: MutableState<Boolean>,
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Falls back to -1 when the entry has no arguments, matching the default set in
        // configureIntArgument.
        val parsedId = backStackEntry.arguments?.getInt("context_id") ?: -1
        val parsedName = backStackEntry.arguments?.getString("context_name")
        val coldStartViewModel: ColdStartViewModel =
            androidx.lifecycle.viewmodel.compose.viewModel(
                factory = ColdStartViewModelFactory(musicRepository, userPreferences)
            )
        // Both -1 (the argument default) and 0 count as no context, so the view model gets null
        // rather than an id.
        coldStartViewModel.activeContextId = if (parsedId != -1 && parsedId != 0) parsedId else null
        coldStartViewModel.activeContextName = parsedName

        val onComplete = remember(navController) {
            {
                onColdStartDone(navController, isOnline)
            }
        }

        ColdStartScreen(
            viewModel = coldStartViewModel,
            onComplete = onComplete,
        )
    }

    private fun onColdStartDone(
        navController: NavHostController,
        isOnline: MutableState<Boolean>,
    ) {
        setFlag(isOnline, false)
        navController.navigate("home") {
            // This must be the route pattern with its placeholders, not the filled-in route;
            // inclusive removes the cold start screen so back from home does not return to it.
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
            onSongPlayed = onSongPlayed,
            onSearchTapped = onSearch,
            onContextTapped = onContextTapped,
            onShareSong = onShareSong,
        )
    }

    private fun playSection(
        playerViewModel: PlayerViewModel,
        songs: List<Song>,
        song: Song,
    ) {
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
        // The values fill the placeholders of the pattern that onColdStartDone pops.
        navController.navigate("coldstart?context_id=$contextId&context_name=$contextName")
    }

    private fun shareSong(
        playerViewModel: PlayerViewModel,
        activity: MainActivity,
        song: Song,
    ) {
        playerViewModel.shareSong(activity, song)
    }
}
