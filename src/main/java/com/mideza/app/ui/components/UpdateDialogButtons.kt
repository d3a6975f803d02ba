/*
 * Supplies the labels for an update dialog's two buttons as RowScope composable lambdas, so they
 * can be passed directly as a Button's content slot.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * With no color given, the text inherits the enclosing button's content color.
 */
internal val remindLaterButtonContent: @Composable RowScope.() -> Unit = { Text("稍後提醒", fontSize = 14.sp) }

/**
 * Fixed white, bold text overrides the button's content color.
 */
internal val upgradeNowButtonContent: @Composable RowScope.() -> Unit = { Text("立即升級", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
