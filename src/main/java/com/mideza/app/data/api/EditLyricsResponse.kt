/*
 * Gson model for a lyrics edit reply: a required status string, plus message, editor and lyrics,
 * which default to null.
 */
package com.mideza.app.data.api

import com.google.gson.annotations.SerializedName

data class EditLyricsResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String? = null,
    @SerializedName("editor") val editor: String? = null,
    @SerializedName("lyrics") val lyrics: String? = null,
)
