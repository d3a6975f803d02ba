package com.mideza.app.ui.theme

// The palette of Color.kt under the lower-case names that part of the screens use. They live in
// their own file because a getter such as getMidezaPrimary() would clash with Color.kt's.
val midezaPrimary = MidezaPrimary
val midezaPrimaryLight = MidezaPrimaryLight
val midezaPrimaryGlow = MidezaPrimaryGlow
val midezaAccent = MidezaAccent
val midezaAccentGradient = MidezaAccentGradient
val midezaBgDark = MidezaBgDark
val midezaCard = MidezaCard
val midezaGlassBg = MidezaGlassBg
val midezaBorderHighlight = MidezaBorderHighlight
val midezaBorderSubtle = MidezaBorderSubtle
val midezaError = MidezaError
val midezaTextPrimary = MidezaTextPrimary
val midezaTextSecondary = MidezaTextSecondary
val midezaTextMuted = MidezaTextMuted
