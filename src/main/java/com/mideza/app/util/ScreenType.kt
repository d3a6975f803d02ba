/*
 * Layout categories that getScreenType picks from the window width class.
 */
package com.mideza.app.util

enum class ScreenType {
    PHONE_PORTRAIT,
    CAR_LANDSCAPE, // (車機)
    TABLET
}
