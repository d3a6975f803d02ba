package com.mideza.app

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.mideza.app.data.api.VersionResponse
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.PlaybackState
import com.mideza.app.ui.components.VersionReleaseInfo
import com.mideza.app.ui.viewmodel.HomeViewModel
import com.mideza.app.ui.viewmodel.LibraryViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small helpers that read and write Compose state cells, plus the lifecycle observer that tracks
// foreground state and refreshes content when the app returns to the foreground.
class MainActivity : AppCompatActivity() {

    private fun getBoolState5(state: MutableState<Boolean>): Boolean = state.value
    private fun setBoolState6(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun getVersionState16(state: MutableState<VersionResponse?>): VersionResponse? = state.value

    private fun getBoolState19(state: MutableState<Boolean>): Boolean = state.value
    private fun setBoolState20(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun getBoolState8(state: MutableState<Boolean>): Boolean = state.value
    private fun setBoolState9(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun getStringState12(state: MutableState<String?>): String? = state.value

    private fun getFloatState22(state: MutableState<Float>): Float = state.value
    private fun setFloatState23(state: MutableState<Float>, value: Float) { state.value = value }

    private fun getLongState26(state: MutableState<Long>): Long = state.value
    private fun setLongState27(state: MutableState<Long>, value: Long) { state.value = value }

    private fun getStringState33(state: MutableState<String>): String = state.value

    private fun getBoolState36(state: MutableState<Boolean>): Boolean = state.value
    private fun setBoolState37(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun getBoolState39(state: MutableState<Boolean>): Boolean = state.value
    private fun setBoolState40(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun getBoolState45(state: MutableState<Boolean>): Boolean = state.value
    private fun setBoolState46(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun getBoolState48(state: MutableState<Boolean>): Boolean = state.value
    private fun setBoolState49(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    /**
     * Registers a lifecycle observer on the owner and removes it again when the effect is disposed.
     */
    fun DisposableEffectScope.createLifecycleEffect70(
        lifecycleOwner: LifecycleOwner,
        player: PlayerViewModel,
        scope: CoroutineScope,
        prefs: UserPreferences,
        home: HomeViewModel,
        library: LibraryViewModel,
        lastBackgroundTimeHolder: MutableState<Long>,
        onForeground: suspend () -> Unit
    ): DisposableEffectResult {
        val observer = LifecycleEventObserver { source, event ->
            handleLifecycleEvent68(
                player, scope, prefs, home, library,
                lastBackgroundTimeHolder, onForeground,
                source, event
            )
        }
        // Every event is passed on, but only ON_STOP and ON_RESUME have any effect in
        // handleLifecycleEvent68.
        lifecycleOwner.lifecycle.addObserver(observer)
        return onDispose {
            // Removing the observer when the effect leaves composition stops later events from
            // reaching view models and a scope that may no longer be in use.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    private fun getReleaseInfoState51(state: MutableState<VersionReleaseInfo?>): VersionReleaseInfo? = state.value

    private fun getBoolState54(state: MutableState<Boolean>): Boolean = state.value
    private fun setBoolState55(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    private fun getPlaybackState57(state: MutableState<PlaybackState?>): PlaybackState? = state.value
    private fun getLongState60(state: MutableState<Long>): Long = state.value
    private fun setLongState61(state: MutableState<Long>, value: Long) { state.value = value }
    private fun getStringState63(state: MutableState<String>): String = state.value

    /**
     * Records when the app goes to the background and, on resume after a long enough pause,
     * reloads the homepage and liked songs for a logged-in user.
     */
    private fun handleLifecycleEvent68(
        player: PlayerViewModel,
        scope: CoroutineScope,
        prefs: UserPreferences,
        home: HomeViewModel,
        library: LibraryViewModel,
        lastBackgroundTimeHolder: MutableState<Long>,
        onForeground: suspend () -> Unit,
        source: LifecycleOwner,
        event: Lifecycle.Event
    ) {
        // 90 seconds in the background before homepage and liked songs count as stale.
        val STALE_DATA_THRESHOLD_MS = 90_000L
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // Wall-clock time is stored so the next ON_RESUME can measure how long the app was
                // stopped.
                setLongState27(lastBackgroundTimeHolder, System.currentTimeMillis())
                player.appInForeground = false
            }
            Lifecycle.Event.ON_RESUME -> {
                player.appInForeground = true
                // onForeground runs in its own coroutine, so the staleness check below does not
                // wait for it to finish.
                scope.launch {
                    onForeground()
                }
                // Zero means no ON_STOP has been recorded since the last resume, for example on
                // the first resume after launch, so nothing is reloaded.
                if (getLongState26(lastBackgroundTimeHolder) != 0L) {
                    val elapsed = System.currentTimeMillis() - getLongState26(lastBackgroundTimeHolder)
                    // Clearing the timestamp means a second ON_RESUME with no ON_STOP in between
                    // never triggers another refresh.
                    setLongState27(lastBackgroundTimeHolder, 0L)
                    // The comparison is strict: stopped at 100_000 ms and resumed at 190_000 ms
                    // gives exactly 90_000, so nothing reloads; resuming at 190_001 reloads. Both
                    // the logged-in flag and a non-empty token are required.
                    if (elapsed > STALE_DATA_THRESHOLD_MS && prefs.isLoggedIn && !prefs.token.isNullOrEmpty()) {
                        home.loadHomepage()
                        library.loadLikedSongs()
                    }
                }
            }
            else -> {}
        }
    }
}
