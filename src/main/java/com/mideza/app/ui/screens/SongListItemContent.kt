/*
 * Draws one numbered song row for a lazy list, looking the song up by index in items. The row
 * whose songId matches selectedSong is highlighted, and colors depend on both that selection and
 * isDark. A tap passes the view model and song to onSongClick.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaPrimaryLight

internal class SongListItemContent(
    private val items: List<com.mideza.app.data.model.Song>,
    private val selectedSong: com.mideza.app.data.model.Song,
    private val isDark: Boolean,
    private val viewModel: com.mideza.app.ui.viewmodel.PlayerViewModel
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // index must lie within items; an out-of-range index throws instead of drawing an empty
        // row.
        val song = items[index]
        // Matching is by songId rather than object equality, so every row sharing the selected
        // songId is highlighted.
        val isSelected = song.songId == selectedSong.songId
        // Selected rows get a primary tint that is stronger in dark mode (alpha 0.3 versus 0.15 in
        // light mode); other rows get translucent white in dark mode and opaque white otherwise.
        val bg =
            if (isSelected) MidezaPrimary.copy(alpha = if (isDark) 0.3f else 0.15f)
            else if (isDark) Color(0x22FFFFFF) else Color(0xFFFFFFFF)
        val titleColor =
            if (isSelected) (if (isDark) MidezaPrimaryLight else MidezaPrimary)
            else if (isDark) Color.White else Color(0xFF0F172A)
        val artistColor = if (isDark) Color(0xFFA1A1AA) else Color(0xFF475569)
        // Selected rows get a half-transparent primary outline; other rows get a faint line whose
        // color depends on the theme.
        val borderColor =
            if (isSelected) MidezaPrimary.copy(alpha = 0.5f)
            else Color(if (isDark) 0x14FFFFFF else 0x1F000000)
        val shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp)
        // clip comes before background so the fill follows the 10dp rounded corners; the 3dp
        // vertical padding is applied first, so it leaves a gap between rows outside the card.
        val modifier =
            androidx.compose.ui.Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clip(shape)
                .background(bg)
                .border(1.dp, borderColor, shape)
        // Keyed on viewModel and song, so the same lambda is reused across recompositions until
        // either one changes.
        val onClick = androidx.compose.runtime.remember(viewModel, song) {
            { com.mideza.app.ui.screens.onSongClick(viewModel, song) }
        }
        // clickable comes before the inner padding, so the whole card, padding included, responds
        // to taps.
        androidx.compose.foundation.layout.Box(
            modifier =
                modifier
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = androidx.compose.ui.Alignment.TopStart
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
            ) {
                // A fixed 26dp width keeps titles aligned across rows; index 0 shows 1 and index 9
                // shows 10.
                androidx.compose.material3.Text(
                    text = "${index + 1}",
                    modifier = androidx.compose.ui.Modifier.width(26.dp),
                    color = if (isDark) Color(0xFFA1A1AA) else Color(0xFF64748B),
                    fontSize = 12.sp
                )
                // weight(1f) gives the text column the remaining width and pushes the selected-row
                // label to the end; titles and artists are cut to one line with an ellipsis.
                androidx.compose.foundation.layout.Column(
                    modifier = androidx.compose.ui.Modifier.weight(1f)
                ) {
                    androidx.compose.material3.Text(
                        text = song.title,
                        color = titleColor,
                        fontSize = 14.sp,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    androidx.compose.material3.Text(
                        text = song.artist,
                        color = artistColor,
                        fontSize = 12.sp,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // Only the selected row shows this bold trailing label, in the same accent color
                // as its title.
                if (isSelected) {
                    androidx.compose.material3.Text(
                        text = "\u64ad\u653e\u4e2d",
                        color = if (isDark) MidezaPrimaryLight else MidezaPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
