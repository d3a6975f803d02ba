package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName
import com.mideza.app.data.api.ApiClient

/**
 * Represents a song
 */
data class Song(
    @SerializedName("song_id")
    val songId: String,
    val title: String,
    val artist: String,
    val album: String?,
    @SerializedName("thumbnail_url")
    val coverUrl: String?,
    @SerializedName("duration")
    val durationSeconds: Int,
    @SerializedName("is_local")
    val isLocal: Boolean = false,
    @SerializedName("source")
    val source: String? = null
) {
    /**
     * Gets the resolved thumbnail URL for display
     */
    val resolvedCoverUrl: String
        get() = if (songId.isNotBlank()) {
            "${ApiClient.BASE_URL}thumbnail/$songId"
        } else {
            // Only reached when songId is blank; a null cover becomes an empty string, which then
            // passes through unchanged.
            val url = coverUrl ?: ""
            // Relative paths are resolved against the server root rather than the API base
            if (url.startsWith("/")) {
                // With BASE_URL ending in "api/v1/", "/covers/a.jpg" becomes the server root plus
                // "covers/a.jpg". Without that suffix, BASE_URL is used as is.
                ApiClient.BASE_URL.removeSuffix("api/v1/") + url.removePrefix("/")
            } else {
                // Absolute URLs are returned untouched.
                url
            }
        }
}
