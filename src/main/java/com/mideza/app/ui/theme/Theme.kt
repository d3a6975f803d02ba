package com.mideza.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Whether the app is drawn in its dark theme; read by the liquid glass surfaces. */
val LocalIsDarkTheme = staticCompositionLocalOf { true }

/** Brushes of the liquid glass surfaces and borders. */
object LiquidGlassDefaults {
    val highlightSurfaceBrush = Brush.linearGradient(listOf(Color(0x598B5CF6), Color(0x33EC4899)))
    val darkSurfaceBrush = Brush.linearGradient(listOf(Color(0x1FFFFFFF), Color(0x0AFFFFFF)))
    val lightSurfaceBrush = Brush.linearGradient(listOf(Color(0xCCFFFFFF), Color(0x99F3F0FF)))
    val highlightBorderBrush = Brush.linearGradient(listOf(MidezaPrimaryLight, MidezaAccent))
    val darkBorderBrush = Brush.linearGradient(listOf(Color(0x33FFFFFF), Color(0x0DFFFFFF)))
    val lightBorderBrush = Brush.linearGradient(listOf(Color(0x338B5CF6), Color(0x148B5CF6)))
    val playerGlassDarkBrush = Brush.verticalGradient(listOf(Color(0xE61C1D28), Color(0xF212131A)))
    val playerGlassLightBrush = Brush.verticalGradient(listOf(Color(0xF2FFFFFF), Color(0xE6F3F0FF)))
    val playerBorderDarkBrush = Brush.linearGradient(listOf(Color(0x4DA78BFA), Color(0x14FFFFFF)))
    val playerBorderLightBrush = Brush.linearGradient(listOf(Color(0x4D8B5CF6), Color(0x1A8B5CF6)))
}

private val DarkColors = darkColorScheme(
    primary = MidezaPrimary,
    secondary = MidezaSecondary,
    tertiary = MidezaAccent,
    background = MidezaBgDark,
    surface = MidezaSurfaceDark,
    surfaceVariant = MidezaCard,
    onBackground = MidezaTextPrimary,
    onSurface = MidezaTextPrimary,
    onSurfaceVariant = MidezaTextSecondary,
    error = MidezaError,
)

private val LightColors = lightColorScheme(
    primary = MidezaPrimary,
    secondary = MidezaSecondary,
    tertiary = MidezaAccent,
    background = Color(0xFFF7F6FB),
    surface = Color.White,
    onBackground = Color(0xFF15151C),
    onSurface = Color(0xFF15151C),
)

@Composable
fun MidezaTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalIsDarkTheme provides darkTheme) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
    }
}
