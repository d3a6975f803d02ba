package com.mideza.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Mideza palette: violet on a near-black background.
val MidezaPrimary = Color(0xFF8B5CF6)
val MidezaPrimaryLight = Color(0xFFA78BFA)
val MidezaPrimaryGlow = Color(0x808B5CF6)
val MidezaSecondary = Color(0xFF06B6D4)
val MidezaAccent = Color(0xFFEC4899)
val MidezaAccentGradient = Brush.horizontalGradient(listOf(MidezaPrimary, MidezaAccent))
val MidezaBgDark = Color(0xFF0E0F16)
val MidezaSurfaceDark = Color(0xFF12131A)
val MidezaCard = Color(0xFF1C1D28)
val MidezaGlassBg = Color(0x1AFFFFFF)
val MidezaBorderHighlight = Color(0x66A78BFA)
val MidezaBorderSubtle = Color(0x1FFFFFFF)
val MidezaError = Color(0xFFF87171)
val MidezaTextPrimary = Color(0xFFF4F4F8)
val MidezaTextSecondary = Color(0xFFB8B8C8)
val MidezaTextMuted = Color(0xFF7E7E92)
