/*
 * Shows a song's lyrics in a modal bottom sheet, with a header row (title, artist, rematch and
 * close buttons) above a LyricsView body. The composable keeps no state of its own. The song,
 * lyrics state, current line index and optional playback position come from the caller and pass
 * straight through, and every user action goes back out through the callbacks. onRematch is shared
 * by the header button and LyricsView, and onClose serves both the close button and sheet
 * dismissal.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.data.model.LyricsUiState
import com.mideza.app.data.model.Song
import com.mideza.app.ui.theme.MidezaBorderSubtle
import com.mideza.app.ui.theme.MidezaTextPrimary
import com.mideza.app.ui.theme.MidezaTextSecondary

// ─────────────────────────────────────────────────────────────────────────────
// 以 ModalBottomSheet 顯示的歌詞抽屜：標題列 + 歌詞主體。
// ─────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LyricsDrawer(
    song: Song?,
    uiState: LyricsUiState,
    currentIndex: Int,
    onLyricClick: (Long) -> Unit,
    onRetry: () -> Unit,
    onRematch: () -> Unit,
    onClose: () -> Unit,
    positionMs: Long? = null,
) {
    // ModalBottomSheet calls onDismissRequest when the user swipes the sheet down or taps outside
    // it. Both that and the close button reach onClose, so the caller must stop composing
    // LyricsDrawer there, because the sheet does not remove itself.
    ModalBottomSheet(
        onDismissRequest = onClose,
        shape            = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor   = Color(0xF80E0F16),
        dragHandle       = { BottomSheetDefaults.DragHandle() },
    ) {
        // fillMaxHeight(0.85f) limits the content to 85% of the available height. The header keeps
        // its natural height and the weighted LyricsView below gets whatever space is left.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .padding(bottom = 16.dp),
        ) {
            // ── Sheet 標題列 ──────────────────────────────────────────────
            Row(
                modifier          = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column only the row width left after the two icon
                // buttons, so long titles and artists end in an ellipsis instead of pushing the
                // buttons out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    // When song is null, both header lines fall back to fixed labels, so the sheet
                    // can be shown before any track is known.
                    Text(
                        song?.title ?: "動態歌詞",
                        color    = MidezaTextPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        song?.artist ?: "即時滾動歌詞",
                        color    = MidezaTextSecondary,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // 重新比對按鈕
                IconButton(onClick = onRematch) {
                    // This is the same onRematch that LyricsView receives, so this button and any
                    // rematch action in the body lead to one caller action.
                    Icon(Icons.Default.Refresh, "重新比對",
                        tint = MidezaTextSecondary, modifier = Modifier.size(20.dp))
                }
                // 關閉按鈕
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.KeyboardArrowDown, "關閉",
                        tint = MidezaTextSecondary, modifier = Modifier.size(26.dp))
                }
            }

            // The divider sets the fixed header apart from the lyrics body that fills the rest of
            // the column.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color    = MidezaBorderSubtle,
            )

            // ── 歌詞主體 ──────────────────────────────────────────────────
            LyricsView(
                uiState         = uiState,
                currentIndex    = currentIndex,
                onLyricClick    = onLyricClick,
                onRetry         = onRetry,
                onRematch       = onRematch,
                positionMs      = positionMs,

                modifier        = Modifier
                    .fillMaxWidth()
                    .weight(1f),
            )
        }
    }
}
