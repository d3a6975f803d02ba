/*
 * Gson model for one preference prompt, mapping snake_case JSON keys onto a count, a ratio and a
 * display name for a type and key.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only sourceMode is nullable, so a missing source_mode comes through as null.
 */
data class PreferencePrompt(
    @SerializedName("type")
    val type: String,
    @SerializedName("key")
    val key: String,
    @SerializedName("display_name")
    val displayName: String,
    @SerializedName("count")
    val count: Int,
    @SerializedName("ratio")
    val ratio: Float,
    @SerializedName("source_mode")
    val sourceMode: String? = null
)
