/*
 * Opens the player screen only when the nav graph is ready, a navigation request is pending and a
 * song is loaded, then clears the activity's request flag.
 */
package com.mideza.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.mideza.app.data.model.Song

fun navigateToPlayerIfReady(
    navController: NavHostController,
    activity: MainActivity,
    navGraphReady: MutableState<Boolean>,
    navigateTrigger: State<Boolean>,
    currentSong: State<Song?>
) {
    if (navGraphReady.value && navigateTrigger.value && currentSong.value != null) {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        // Skips navigating when already on "player"; launchSingleTop also stops a second copy
        // being stacked on top.
        if (currentRoute != "player") {
            navController.navigate("player") {
                launchSingleTop = true
            }
        }

        // Cleared even when no navigation happened, so the request is used up whenever all three
        // conditions held.
        activity.navigateToPlayer.value = false
    }
}
