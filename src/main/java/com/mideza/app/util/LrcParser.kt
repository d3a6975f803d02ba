/*
 * Turns LRC lyric text into LyricLine entries sorted by time. Each [mm:ss.xx] or [mm:ss.xxx] tag
 * makes its own entry, so a line with several tags is emitted once per tag.
 */
package com.mideza.app.util

import com.mideza.app.data.model.LyricLine
import java.io.BufferedReader
import java.io.StringReader

object LrcParser {
    private val timeRegex = "\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})]".toRegex()

    fun parse(lrcContent: String): List<LyricLine> {
        val lyrics = mutableListOf<LyricLine>()
        lrcContent.reader().buffered().useLines { lines ->
            lines.forEach { line ->
                val matches = timeRegex.findAll(line).toList()
                if (matches.isNotEmpty()) {
                    val text = line.replace(timeRegex, "").trim()
                    // Lines whose text is empty once the tags are removed are skipped, even when
                    // they carry timestamps.
                    if (text.isBlank()) return@forEach
                    for (m in matches) {
                        val minutes = m.groups[1]?.value?.toLongOrNull() ?: 0L
                        val seconds = m.groups[2]?.value?.toLongOrNull() ?: 0L
                        var millis = m.groups[3]?.value?.toLongOrNull() ?: 0L
                        // Two-digit fractions are hundredths: [01:02.50] gives (60+2)*1000+500 =
                        // 62500 ms.
                        if (m.groups[3]?.value?.length == 2) {
                            millis *= 10
                        }
                        val timeMs = (minutes * 60 + seconds) * 1000L + millis
                        lyrics.add(LyricLine(timeMs, text))
                    }
                }
            }
        }
        return lyrics.sortedBy { it.timeMs }
    }
}
