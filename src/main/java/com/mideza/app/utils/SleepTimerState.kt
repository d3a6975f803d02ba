/*
 * Holds a timer snapshot, and the defaults mean no timer is running.
 */
package com.mideza.app.utils

data class SleepTimerState(
    val isActive: Boolean = false,
    val remainingSeconds: Int = 0,
    val endOfTrackMode: Boolean = false
)
