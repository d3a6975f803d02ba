/*
 * Holds a reusable composable lambda that draws a share icon for a song card at a fixed 18 dp
 * size.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The tint is read from MaterialTheme's onSurfaceVariant at composition, so it follows theme
 * changes, and the content description labels the icon for accessibility.
 */
internal val shareSongIcon: @Composable () -> Unit = { Icon(
    imageVector = Icons.Default.Share,
    contentDescription = "分享歌曲",
    modifier = Modifier.size(18.dp),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
) }
