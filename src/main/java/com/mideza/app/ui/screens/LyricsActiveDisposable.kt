/*
 * Tells the player view model lyrics are no longer active once the Compose effect is disposed.
 */
package com.mideza.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class LyricsActiveDisposable(
    private val viewModel: com.mideza.app.ui.viewmodel.PlayerViewModel
) : DisposableEffectResult {
    override fun dispose() { viewModel.setLyricsActive(false) }
}
