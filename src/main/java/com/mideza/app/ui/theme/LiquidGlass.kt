/*
 * Gives Compose surfaces a glass look by clipping to a shape, filling it with a gradient brush and
 * stroking a thin gradient border. Modifier.liquidGlass uses caller brushes when given, or else
 * picks defaults from LiquidGlassDefaults by the highlight and dark-theme flags. liquidGlassPlayer
 * always uses the player brushes and adds a themed shadow. LiquidGlassCard is a Box carrying
 * liquidGlass, with the dark flag read from LocalIsDarkTheme.
 */
package com.mideza.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Content utama/card Liquid Glass untuk aplikasi Compose.
 *
 * Efek kaca dibuat lewat clip, gradient surface, dan border tipis.
 */
@Composable
fun Modifier.liquidGlass(
    shape: Shape = RoundedCornerShape(16.dp),
    borderWidth: Dp = 1.dp,
    surfaceBrush: Brush? = null,
    borderBrush: Brush? = null,
    isDark: Boolean = LocalIsDarkTheme.current,
    isHighlight: Boolean = false
): Modifier {
    // An explicit surfaceBrush wins; otherwise highlight outranks dark, so isHighlight = true with
    // isDark = true still gets the highlight brush.
    val resolvedSurfaceBrush = surfaceBrush ?: when {
        isHighlight -> LiquidGlassDefaults.highlightSurfaceBrush
        isDark -> LiquidGlassDefaults.darkSurfaceBrush
        else -> LiquidGlassDefaults.lightSurfaceBrush
    }

    // The border brush follows the same precedence but is resolved separately, so passing only a
    // custom surface brush keeps the default border.
    val resolvedBorderBrush = borderBrush ?: when {
        isHighlight -> LiquidGlassDefaults.highlightBorderBrush
        isDark -> LiquidGlassDefaults.darkBorderBrush
        else -> LiquidGlassDefaults.lightBorderBrush
    }

    // Clipping first keeps the background, the border and any child content inside the shape.
    return this
        .clip(shape)
        .background(brush = resolvedSurfaceBrush, shape = shape)
        .border(width = borderWidth, brush = resolvedBorderBrush, shape = shape)
}

/**
 * Varian glass untuk player, dengan bayangan di bawah surface.
 */
@Composable
fun Modifier.liquidGlassPlayer(
    shape: Shape = RoundedCornerShape(20.dp),
    borderWidth: Dp = 1.dp,
    isDark: Boolean = LocalIsDarkTheme.current
): Modifier {
    val surfaceBrush = if (isDark) {
        LiquidGlassDefaults.playerGlassDarkBrush
    } else {
        LiquidGlassDefaults.playerGlassLightBrush
    }

    val borderBrush = if (isDark) {
        LiquidGlassDefaults.playerBorderDarkBrush
    } else {
        LiquidGlassDefaults.playerBorderLightBrush
    }

    // The same theme-dependent tint is used for both the ambient and the spot shadow.
    val shadowColor = if (isDark) Color(0x40000000) else Color(0x208B5CF6)

    // The shadow comes before the clip; clipping first would cut off the shadow that falls outside
    // the shape.
    return this
        .shadow(elevation = 10.dp, shape = shape, ambientColor = shadowColor, spotColor = shadowColor)
        .clip(shape)
        .background(brush = surfaceBrush, shape = shape)
        .border(width = borderWidth, brush = borderBrush, shape = shape)
}

@Composable
fun LiquidGlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(16.dp),
    borderWidth: Dp = 1.dp,
    isHighlight: Boolean = false,
    surfaceBrush: Brush? = null,
    borderBrush: Brush? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // The theme flag is read once here and passed down explicitly to liquidGlass.
    val isDark = LocalIsDarkTheme.current

    Box(
        modifier = modifier.liquidGlass(
            shape = shape,
            borderWidth = borderWidth,
            surfaceBrush = surfaceBrush,
            borderBrush = borderBrush,
            isDark = isDark,
            isHighlight = isHighlight
        ),
        content = content,
        contentAlignment = Alignment.TopStart
    )
}
