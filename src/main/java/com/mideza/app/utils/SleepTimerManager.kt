/*
 * Runs a sleep timer whose state is published as a StateFlow. A coroutine counts down once per
 * second, then fades the controller's volume to zero and pauses. End-of-track mode instead pauses
 * when onTrackEnded is called. Each start, mode change or cancel replaces the whole state.
 */
package com.mideza.app.utils

import androidx.media3.session.MediaController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SleepTimerManager(private val scope: CoroutineScope) {

    private val _timerState = MutableStateFlow(SleepTimerState())
    val timerState: StateFlow<SleepTimerState> = _timerState

    private var timerJob: Job? = null

    fun startTimer(minutes: Int, mediaController: MediaController?) {
        // Stops any earlier countdown or fade first and resets the given controller's volume to 1.
        cancelTimer(mediaController)

        // For example, 15 minutes gives 900 one-second ticks.
        val totalSeconds = minutes * 60
        _timerState.value = SleepTimerState(isActive = true, remainingSeconds = totalSeconds)

        timerJob = scope.launch {
            var remaining = totalSeconds
            while (remaining > 0) {
                delay(1000L)
                remaining--
                _timerState.value = _timerState.value.copy(remainingSeconds = remaining)
            }
            // Reached only if the countdown finishes without being cancelled.
            triggerFadeAndPause(mediaController)
        }
    }

    fun setEndOfTrackMode(enabled: Boolean) {
        // Disabling leaves the default, inactive state.
        timerJob?.cancel()
        _timerState.value = SleepTimerState(isActive = enabled, endOfTrackMode = enabled)
    }

    fun onTrackEnded(mediaController: MediaController?) {
        val state = _timerState.value
        // Ignored unless end-of-track mode is on.
        if (state.endOfTrackMode) {
            _timerState.value = SleepTimerState()
            mediaController?.pause()
        }
    }

    fun cancelTimer(mediaController: MediaController? = null) {
        timerJob?.cancel()
        timerJob = null
        _timerState.value = SleepTimerState()
        mediaController?.volume = 1f
    }

    // Fades the volume out in steps, pauses, then restores the original volume.
    private suspend fun triggerFadeAndPause(mediaController: MediaController?) {
        if (mediaController == null) {
            cancelTimer()
            return
        }

        val originalVolume = mediaController.volume
        val steps = 10
        try {
            // Eleven steps run 500 ms apart, and with a volume of 0.8, step 5 sets 0.4.
            for (i in steps downTo 0) {
                mediaController.volume = (i.toFloat() / steps) * originalVolume
                delay(500L)
            }

            mediaController.pause()
        } finally {
            // Restored after pausing, or when the fade is cancelled, so that the next playback is
            // not silent.
            mediaController.volume = originalVolume
        }

        // Called without a controller, so the restored volume is kept.
        cancelTimer()
    }
}
