/*
 * Holds a suspend callback and runs the cross-device playback check when run() is called.
 */
package com.mideza.app

class ObserverCrossDeviceCheck(
    private val checkCrossDevicePlayback: suspend () -> Unit
) {
    suspend fun run() {
        checkCrossDevicePlayback()
    }
}
