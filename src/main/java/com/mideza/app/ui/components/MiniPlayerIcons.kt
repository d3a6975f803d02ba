/*
 * Defines five composable lambdas for the mini player, each drawing one Material icon with a fixed
 * size, a screen-reader label and a tint read from the current theme. Because they are values
 * rather than functions, they can be passed directly into content slots such as an IconButton's.
 * Share, lyrics and queue use the muted onSurfaceVariant tint, while previous and next use
 * onSurface, so the skip controls draw with stronger contrast.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val miniPlayerShareIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Share,
        contentDescription = "分享歌曲",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Sizes differ slightly, at 18, 19 and 20 dp. Article and QueueMusic come from the AutoMirrored
 * set, so they flip in right-to-left layouts, while Share and the skip icons do not.
 */
internal val miniPlayerLyricsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Article,
        contentDescription = "動態歌詞",
        modifier = Modifier.size(19.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val miniPlayerQueueIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.QueueMusic,
        contentDescription = "播放佇列",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val miniPlayerPreviousIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.SkipPrevious,
        contentDescription = "上一首",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}

internal val miniPlayerNextIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.SkipNext,
        contentDescription = "下一首",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}
