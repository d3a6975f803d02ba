/*
 * Detaches a lifecycle observer when its Compose disposable effect is disposed.
 */
package com.mideza.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Otherwise the observer keeps receiving lifecycle events after its effect leaves
        // composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
