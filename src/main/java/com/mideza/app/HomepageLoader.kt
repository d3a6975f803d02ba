/*
 * Triggers the homepage load only when the user is logged in and holds a non-empty token.
 */
package com.mideza.app

import com.mideza.app.data.local.UserPreferences
import com.mideza.app.ui.viewmodel.HomeViewModel

internal suspend fun MainActivity.loadHomepageIfLoggedIn(
    userPreferences: UserPreferences,
    homeViewModel: HomeViewModel
) {
    if (userPreferences.isLoggedIn && !userPreferences.token.isNullOrEmpty()) {

        homeViewModel.loadHomepage()
    }
}
