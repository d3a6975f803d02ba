/*
 * Sends and reads this device's playback state through ApiService, keyed by the Android secure ID
 * or "unknown_device" when that is null. Report calls swallow every exception, so playback never
 * sees a network failure, and the read returns null on any failure.
 */
package com.mideza.app.data.repository

import android.content.Context
import android.provider.Settings
import com.mideza.app.data.api.ApiService
import com.mideza.app.data.model.PlaybackState
import com.mideza.app.data.model.PlaybackStateRequest

class PlayerRepository(private val context: Context, private val api: ApiService) {

    /**
     * Reports the current song. Null title and artist are sent as empty strings, while null mode
     * and state pass through unchanged.
     */
    suspend fun reportState(
        songId: String,
        positionSeconds: Float,
        queue: List<Any>,
        title: String? = null,
        artist: String? = null,
        mode: String? = null,
        state: String? = null,
    ) {
        try {
            // The ID lookup sits inside the try, so a failure here is swallowed too.
            val deviceId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "unknown_device"

            api.updatePlaybackState(
                PlaybackStateRequest(
                    deviceId,
                    "Android 裝置",
                    songId,
                    title.orEmpty(),
                    artist.orEmpty(),
                    positionSeconds,
                    true,
                    queue,
                    mode,
                    state,
                )
            )
        } catch (_: Exception) {
            // 靜默忽略，不影響播放
        }
    }

    /** 回報停止狀態（未播放、空佇列）。 */
    suspend fun reportStoppedState(mode: String? = null, state: String? = null) {
        // Same request shape as reportState, but with blank song fields, zero position, the flag
        // false and an empty queue.
        try {
            api.updatePlaybackState(
                PlaybackStateRequest(
                    getDeviceId(),
                    "Android 裝置",
                    "",
                    "",
                    "",
                    0f,
                    false,
                    emptyList(),
                    mode,
                    state,
                )
            )
        } catch (_: Exception) { /* 靜默 */ }
    }

    suspend fun getPlaybackState(): PlaybackState? {
        val deviceId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"
        // Only the network call is guarded here, and the ID lookup above runs outside the try.
        return try {
            api.getPlaybackState(deviceId)
        } catch (_: Exception) {
            null
        }
    }

    fun getDeviceId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_device"
}
