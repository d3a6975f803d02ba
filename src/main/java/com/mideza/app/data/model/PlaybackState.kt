/*
 * Holds one playback snapshot parsed from JSON; each annotated property reads the snake_case key
 * beside it, while mode and state use their own names as keys.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Here queue reads the playlist_context key as plain strings, while playlistSongs holds whole Song
 * objects; duration starts at zero, not null.
 */
data class PlaybackState(
    @SerializedName("song_id") val songId: String,
    @SerializedName("position_seconds") val positionSeconds: Float,
    @SerializedName("is_playing") val isPlaying: Boolean = false,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("playlist_context") val queue: List<String> = emptyList(),
    @SerializedName("playlist_songs") val playlistSongs: List<Song> = emptyList(),
    @SerializedName("song_title") val title: String? = null,
    @SerializedName("song_artist") val artist: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("updated_timestamp") val updatedTimestamp: Long? = null,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("duration") val duration: Int? = 0,
    val mode: String? = null,
    val state: String? = null
)
