/*
 * Holds icon, tag, title, description, feature strings and gradient colors; equality compares all
 * six.
 */
package com.mideza.app.ui.components

import androidx.compose.ui.graphics.Color

data class OnboardingPageData(
    val icon: String,
    val tag: String,
    val title: String,
    val description: String,
    val features: List<String>,
    val gradientColors: List<Color>,
)
