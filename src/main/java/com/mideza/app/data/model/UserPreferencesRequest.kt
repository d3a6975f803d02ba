/*
 * Holds six string lists of liked and disliked genres, languages, eras and artists, which Gson
 * writes under the snake_case keys named in SerializedName.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every list defaults to empty, so a category left unset is sent as an empty JSON array.
 */
data class UserPreferencesRequest(
    @SerializedName("preferred_genres") val preferredGenres: List<String> = emptyList(),
    @SerializedName("preferred_languages") val preferredLanguages: List<String> = emptyList(),
    @SerializedName("preferred_eras") val preferredEras: List<String> = emptyList(),
    @SerializedName("disliked_artists") val dislikedArtists: List<String> = emptyList(),
    @SerializedName("disliked_genres") val dislikedGenres: List<String> = emptyList(),
    @SerializedName("disliked_languages") val dislikedLanguages: List<String> = emptyList()
)
