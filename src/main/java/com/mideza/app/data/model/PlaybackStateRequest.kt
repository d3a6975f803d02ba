/*
 * Carries playback fields that are written out as JSON under the snake_case keys beside them.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only mode and state may be left out; playlistContext accepts elements of any type, each
 * serialized by its runtime class.
 */
data class PlaybackStateRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("song_id") val songId: String,
    @SerializedName("song_title") val songTitle: String,
    @SerializedName("song_artist") val songArtist: String,
    @SerializedName("position_seconds") val positionSeconds: Float,
    @SerializedName("is_playing") val isPlaying: Boolean,
    @SerializedName("playlist_context") val playlistContext: List<Any>,
    val mode: String? = null,
    val state: String? = null
)
