/*
 * Clears the keep-screen-on flag on the window, when present, once the Compose effect leaves
 * composition.
 */
package com.mideza.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
    private val window: android.view.Window?
) : DisposableEffectResult {
    override fun dispose() { window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
}
