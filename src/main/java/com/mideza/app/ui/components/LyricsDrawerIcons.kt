/*
 * Stores slot contents for a bottom sheet as composable lambdas, so callers pass them into slots
 * instead of calling them directly.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mideza.app.ui.theme.MidezaPrimaryLight
import com.mideza.app.ui.theme.MidezaTextMuted
import com.mideza.app.ui.theme.MidezaTextSecondary

/**
 * Muted tint keeps the drag handle less prominent than the two icons.
 */
internal val lyricsDragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(color = MidezaTextMuted)
}

/**
 * The content description is what screen readers announce, since the icon has no visible label.
 */
internal val rematchLyricsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, "重新匹配歌詞",
        Modifier.size(22.dp), tint = MidezaPrimaryLight)
}

/**
 * Same 22 dp size as the refresh icon, with a secondary tint instead of the primary one.
 */
internal val closeLyricsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "關閉歌詞",
        Modifier.size(22.dp), tint = MidezaTextSecondary)
}
