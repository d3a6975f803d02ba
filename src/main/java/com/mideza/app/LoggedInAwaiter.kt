package com.mideza.app

import com.mideza.app.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.flow.first

/** Suspends until the login state flow emits true. */
internal suspend fun MainActivity.awaitLoggedIn(authViewModel: AuthViewModel): Boolean {
    // The result is always true; if the flow completes without a true value, first throws.
    return authViewModel.isLoggedIn.first { it }
}
