/*
 * Decides whether a logged-in user needs the cold-start survey, and stores the repository's answer
 * in needsSurvey.
 */
package com.mideza.app

import androidx.compose.runtime.MutableState
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.MusicRepository

internal suspend fun MainActivity.checkColdStart(
    userPreferences: UserPreferences,
    musicRepository: MusicRepository,
    isCheckingStatus: MutableState<Boolean>,
    needsSurvey: MutableState<Boolean?>
) {
    val loggedIn = userPreferences.isLoggedIn

    if (!loggedIn) {
        isCheckingStatus.value = false
        return
    }
    isCheckingStatus.value = true
    // This runs between the two flag writes, so observers see isCheckingStatus true for the whole
    // request.
    needsSurvey.value = musicRepository.getColdStartStatus()
    isCheckingStatus.value = false
}
