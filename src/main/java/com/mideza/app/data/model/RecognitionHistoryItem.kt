/*
 * Gson model for one recognition history entry, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only historyId, title and artist have non-null types; the album, cover, provider, timestamp and
 * nested Song are optional and default to null.
 */
data class RecognitionHistoryItem(
    @SerializedName("history_id")
    val historyId: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("artist")
    val artist: String,
    @SerializedName("album")
    val album: String? = null,
    @SerializedName("cover_url")
    val coverUrl: String? = null,
    @SerializedName("provider")
    val provider: String? = null,
    @SerializedName("recognized_at")
    val recognizedAt: String? = null,
    @SerializedName("song")
    val song: Song? = null
)
