/*
 * Holds the same six preference lists as the request model, read by Gson from matching snake_case
 * keys.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
 * missing from the JSON keep their empty-list defaults.
 */
data class UserPreferencesResponse(
    @SerializedName("preferred_genres") val preferredGenres: List<String> = emptyList(),
    @SerializedName("preferred_languages") val preferredLanguages: List<String> = emptyList(),
    @SerializedName("preferred_eras") val preferredEras: List<String> = emptyList(),
    @SerializedName("disliked_artists") val dislikedArtists: List<String> = emptyList(),
    @SerializedName("disliked_genres") val dislikedGenres: List<String> = emptyList(),
    @SerializedName("disliked_languages") val dislikedLanguages: List<String> = emptyList()
)
