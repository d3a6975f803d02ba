/*
 * Draws one lyric line inside a lazy list. Each instance holds the lines, the highlighted index,
 * the theme flag, font settings and a click callback. Invoking it with an item scope and an index
 * draws that line as a centred, clickable text box. The current line gets bold, larger text and a
 * background tint. Tapping any line passes its timeMs to onLyricClick.
 */
package com.mideza.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.data.model.LyricLine

internal class LyricsViewItem(
    val items: List<LyricLine>,
    val currentIndex: Int,
    val isDark: Boolean,
    val onLyricClick: (Long) -> Unit,
    val fontSizeDelta: MutableFloatState,
    val currentFontFamily: GenericFontFamily,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be inside items, or the lookup throws.
        val line: LyricLine = items[index]
        // When currentIndex moves, the old line animates from 22 + delta down to 16 + delta, and
        // the new line animates up. With a delta of 2.0, that is 24sp against 18sp.
        val isCurrent: Boolean = index == currentIndex
        // The current line is drawn larger; the user's font size offset applies to every line.
        val animatedFontSize by animateFloatAsState(
            (if (isCurrent) 22.0f else 16.0f) + fontSizeDelta.floatValue
        )
        val color = if (isCurrent) {
            if (isDark) Color.White else Color(4278190080L)
        } else {
            if (isDark) Color(1728053247) else Color(4282865001L)
        }
        val fontWeight =
            if (isCurrent) FontWeight.Bold else FontWeight.Normal
        // The remember call is keyed on the callback and the line, so clickable gets the same
        // lambda across recompositions until either one changes.
        val onClick = remember(onLyricClick, line) { { onLyricClick(line.timeMs) } }
        // The order of modifiers matters. The outer padding and clip come before background and
        // clickable, so the tint and the ripple stay inside the 12dp rounded shape, and the inner
        // padding lies within the clickable area.
        val baseModifier: Modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .then(
                if (isCurrent) {
                    Modifier.background(Color(if (isDark) 864771318 else 546004214))
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
        Box(
            modifier = baseModifier,
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = line.text,
                modifier = Modifier.fillMaxWidth(),
                color = color,
                fontSize = animatedFontSize.sp,
                fontWeight = fontWeight,
                fontFamily = currentFontFamily,
                textAlign = TextAlign.Center
            )
        }
    }

}
