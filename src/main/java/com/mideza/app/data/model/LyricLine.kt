/*
 * Pairs one line of lyric text with its timestamp, timeMs.
 */
package com.mideza.app.data.model

data class LyricLine(
    val timeMs: Long,
    val text: String
)
