/*
 * JSON body for editLyrics, sent as a single "lyrics" string field.
 */
package com.mideza.app.data.api

import com.google.gson.annotations.SerializedName

data class EditLyricsRequest(
    @SerializedName("lyrics") val lyrics: String
)
