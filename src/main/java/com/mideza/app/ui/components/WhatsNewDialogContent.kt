/*
 * Provides pieces of a what's-new dialog as composable lambdas: a small NEW badge label and the
 * label for the button that starts the experience. The RowScope receiver on the button content
 * lets it fill a Button's content slot directly.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.ui.theme.MidezaPrimary

/**
 * The padding gives the badge its size. Its color is the fixed MidezaPrimary, not a MaterialTheme
 * role.
 */
internal val newBadgeText: @Composable () -> Unit = { Text(
    text = "NEW",
    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
    color = MidezaPrimary,
    fontSize = 10.sp,
    fontWeight = FontWeight.Bold,
) }

/**
 * Copies titleMedium with only the weight changed, so size and spacing still come from the theme
 * while the color stays fixed white.
 */
internal val startExperienceButtonContent: @Composable RowScope.() -> Unit = { Text(
    text = "🚀 開始體驗",
    color = Color.White,
    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
) }
