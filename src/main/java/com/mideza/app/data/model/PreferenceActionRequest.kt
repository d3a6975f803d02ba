/*
 * Gson request body naming one preference action by its type and key.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

data class PreferenceActionRequest(
    @SerializedName("type")
    val type: String,
    @SerializedName("key")
    val key: String
)
