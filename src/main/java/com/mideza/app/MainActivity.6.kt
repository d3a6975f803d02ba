package com.mideza.app

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.mideza.app.R
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.screens.SetupWizardScreen
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaPrimaryLight
import com.mideza.app.ui.theme.MidezaTextMuted
import com.mideza.app.ui.viewmodel.AuthViewModel
import com.mideza.app.ui.viewmodel.ContextViewModel
import com.mideza.app.ui.viewmodel.HomeViewModel
import com.mideza.app.ui.viewmodel.LibraryViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel
import com.mideza.app.ui.viewmodel.PreferencesViewModel
import com.mideza.app.ui.viewmodel.SearchViewModel
import com.mideza.app.util.ScreenType

class MainActivity : AppCompatActivity() {
    @Composable
    private fun ColumnScope.railItems(
        currentDest: androidx.navigation.NavDestination?,
        screenType: ScreenType,
        navController: NavHostController
    ) {
        data class RailItem(val route: String, val label: String, val icon: ImageVector)

        // List order is the order of the rail from top to bottom. Each route must match a
        // composable route registered in appDestinations, or navigate fails at runtime.
        val railItems = listOf(
            RailItem("home", stringResource(R.string.nav_home), Icons.Default.Home),
            RailItem("search", stringResource(R.string.nav_search), Icons.Default.Search),
            RailItem("library", stringResource(R.string.nav_library), Icons.Default.LibraryMusic),
            RailItem("settings", stringResource(R.string.nav_settings), Icons.Default.Settings),
        )
        railItems.forEach { item ->
            val selected = currentDest?.hierarchy?.any { it.route == item.route } == true
            /**
             * Car landscape gives every item a fixed 72dp square. Other screen types keep the
             * default size.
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
             * Keyed on the controller and route, so the click lambda stays the same object across
             * recompositions until either changes.
             */
            val onItemClick = remember(navController, item.route) {
                {
                    // Leave the full player before switching to another tab.
                    val currentRoute = navController.currentBackStackEntry?.destination?.route
                    // The pop has to happen before navigate. Otherwise "player" sits above the
                    // start destination, gets saved as part of this tab's state, and comes back
                    // when the tab is restored.
                    if (currentRoute == "player") {
                        navController.popBackStack()
                    }
                    navController.navigate(item.route) {
                        // Popping up to the start destination with saveState, then restoreState on
                        // arrival, gives each tab its own back stack that is saved when you leave
                        // and restored when you return. launchSingleTop stops repeated taps on the
                        // same tab from stacking copies of it.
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

    private fun NavGraphBuilder.appDestinations(
        prefs: com.mideza.app.data.local.UserPreferences,
        navController: NavHostController,
        authVm: AuthViewModel,
        homeVm: HomeViewModel,
        musicRepository: com.mideza.app.data.repository.MusicRepository,
        isSyncing: MutableState<Boolean>,
        webPlayerVm: PlayerViewModel,
        activity: MainActivity,
        searchVm: SearchViewModel,
        searchDetailOpen: MutableState<Boolean>,
        contextVm: com.mideza.app.ui.viewmodel.ContextViewModel,
        libraryVm: LibraryViewModel,
        isLoading: MutableState<Boolean>,
        authError: State<String?>,
        showSearchInput: MutableState<Boolean>,
        prefsVm: PreferencesViewModel
    ) {
        composable("setup_wizard") {
            // The inclusive popUpTo removes "setup_wizard" itself along with anything above it.
            val onSetupComplete = remember(navController) {
                {
                    // Drop the wizard from the back stack so back cannot return to it.
                    navController.navigate("login") { popUpTo("setup_wizard") { inclusive = true } }
                }
            }
            com.mideza.app.ui.screens.SetupWizardScreen(prefs, onSetupComplete)
        }
        composable("login") {
            com.mideza.app.ui.screens.AuthContent(
                authVm, prefs, homeVm, navController)
        }
        // Both arguments are optional query parameters, so the screen can be opened as plain
        // "coldstart".
        composable(
            "coldstart?context_id={context_id}&context_name={context_name}",
            arguments = listOf(
                navArgument("context_id") {
                    type = NavType.StringType
                    // Nullable lets the argument be left out, in which case it arrives as null.
                    nullable = true
                },
                navArgument("context_name") {
                    type = NavType.StringType
                    nullable = true
                }
            )
        ) {
            com.mideza.app.ui.coldstart.ColdStartShell(
                musicRepository, prefs, navController, isSyncing)
        }
        composable("home") {
            com.mideza.app.ui.screens.HomeContent(
                homeVm, webPlayerVm, playerExpanded = false,
                onNavigateToSearch = { navController.navigate("search") },
                onNavigateToLibrary = { navController.navigate("library") },
                onExpandPlayer = {},
                activity = activity)
        }
        composable("search") {
            com.mideza.app.ui.screens.SearchContent(
                vm = searchVm,
                playerVm = webPlayerVm,
                activity = activity,
                detailOpen = searchDetailOpen,
                onDetailOpen = {},
                onExpandPlayer = {}
            )
        }
        composable("library") {
            com.mideza.app.ui.screens.LibraryContent(
                contextVm, libraryVm, webPlayerVm, activity, playerExpanded = false,
                onNavigateToTracks = { libraryVm.backToRoots() },
                onDetailOpen = {},
                onExpandPlayer = {},
                onNavigateToSearch = { navController.navigate("search") },
                isGridMode = false)
        }
        // The player is pushed on top of a tab. Collapsing pops it and shows that tab again.
        composable("player") {
            com.mideza.app.ui.screens.FullPlayerScreenSlot(
                webPlayerVm, playerExpanded = true,
                { navController.navigate("queue") },
                onCollapse = { navController.popBackStack() })
        }
        // Closing pops back to whatever opened the queue, normally the player.
        composable("queue") {
            com.mideza.app.ui.screens.QueueScreenSlot(
                webPlayerVm, true, onClose = { navController.popBackStack() })
        }
        composable("settings") {
            com.mideza.app.ui.screens.SettingsContent(
                contextVm, navController, authVm, prefs, activity, homeVm,
                        libraryVm, isLoading, authError, showSearchInput, { navController.navigate("preferences") },
                playerExpanded = false, onExpandPlayer = {})
        }
        composable("preferences") {
            com.mideza.app.ui.screens.PreferencesContent(
                prefsVm, navController, false, {})
        }
    }
}
