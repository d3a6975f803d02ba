/*
 * Song flagged as a duplicate, with Gson mapping each snake_case JSON key to its property.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Defaults describe the closest possible match: source youtube_music, match_type
 * same_artist_exact, similarity 1.0, not local.
 */
data class DuplicateSongItem(
    @SerializedName("song_id") val songId: String,
    @SerializedName("title") val title: String,
    @SerializedName("artist") val artist: String,
    @SerializedName("album") val album: String? = "",
    @SerializedName("duration") val duration: Int = 0,
    @SerializedName("thumbnail_url") val thumbnailUrl: String? = null,
    @SerializedName("source") val source: String? = "youtube_music",
    @SerializedName("is_local") val isLocal: Boolean = false,
    @SerializedName("match_type") val matchType: String = "same_artist_exact",
    @SerializedName("similarity") val similarity: Float = 1.0f
)
