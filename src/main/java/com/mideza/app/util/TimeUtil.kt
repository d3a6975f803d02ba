/*
 * Formats seconds as m:ss, with negatives clamped to 0; 125 gives "2:05", minutes never roll into
 * hours, and Float input is truncated.
 */
package com.mideza.app.util

object TimeUtil {
    fun formatSeconds(seconds: Float): String {
        val sec = seconds.toInt().coerceAtLeast(0)
        val m = sec / 60
        val s = sec % 60
        return "$m:${s.toString().padStart(2, '0')}"
    }

    fun formatDuration(seconds: Int): String {
        val sec = seconds.coerceAtLeast(0)
        val m = sec / 60
        val s = sec % 60
        return "$m:${s.toString().padStart(2, '0')}"
    }
}
