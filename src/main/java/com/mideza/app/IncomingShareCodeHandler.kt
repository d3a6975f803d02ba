/*
 * Passes a pending share code to the player, then clears the activity's incomingShareCode; a null
 * code does nothing.
 */
package com.mideza.app

import androidx.compose.runtime.MutableState
import com.mideza.app.ui.viewmodel.PlayerViewModel

internal suspend fun MainActivity.handleIncomingShareCode(
    playerViewModel: PlayerViewModel,
    currentIncomingCode: MutableState<String?>
) {
    currentIncomingCode.value?.let { code ->
        playerViewModel.handleShareCode(code)
        incomingShareCode.value = null
    }
}
