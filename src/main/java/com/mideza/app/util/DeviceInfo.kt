/*
 * Maps the window's width class to a ScreenType: Compact gives phone portrait, Medium gives car
 * landscape, Expanded gives tablet, and anything else gives phone portrait.
 */
package com.mideza.app.util

import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass

fun getScreenType(windowSizeClass: WindowSizeClass): ScreenType {
    return when (windowSizeClass.widthSizeClass) {
        WindowWidthSizeClass.Compact -> ScreenType.PHONE_PORTRAIT
        WindowWidthSizeClass.Medium -> ScreenType.CAR_LANDSCAPE
        WindowWidthSizeClass.Expanded -> ScreenType.TABLET
        else -> ScreenType.PHONE_PORTRAIT
    }
}
