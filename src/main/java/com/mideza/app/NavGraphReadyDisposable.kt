/*
 * Resets the shared navGraphReady flag to false when its Compose disposable effect is disposed.
 */
package com.mideza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class NavGraphReadyDisposable(
    private val navGraphReady: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        navGraphReady.value = false
    }
}
