/*
 * Carries a song's identity and playback details, with each field bound to a snake_case JSON key
 * for Gson.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Constructor defaults: album empty, duration zero, source youtube_music, not local.
 */
data class TargetSongInfo(
    @SerializedName("song_id") val songId: String,
    @SerializedName("title") val title: String,
    @SerializedName("artist") val artist: String,
    @SerializedName("album") val album: String? = "",
    @SerializedName("duration") val duration: Int = 0,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("source") val source: String? = "youtube_music",
    @SerializedName("is_local") val isLocal: Boolean = false
)
