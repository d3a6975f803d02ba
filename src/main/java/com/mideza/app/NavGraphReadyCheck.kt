/*
 * Passes the activity's intent to handleIntent only when navGraphReady is true.
 */
package com.mideza.app

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.checkNavGraphReady(
    navGraphReady: MutableState<Boolean>
) {
    if (navGraphReady.value) {
        handleIntent(intent)
    }
}
