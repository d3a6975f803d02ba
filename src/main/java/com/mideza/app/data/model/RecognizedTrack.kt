package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/** 识别出的标准化音轨 */
data class RecognizedTrack(
    @SerializedName("title") val title: String,
    @SerializedName("artist") val artist: String,
    @SerializedName("album") val album: String? = null,
    @SerializedName("cover_url") val coverUrl: String? = null,
    @SerializedName("isrc") val isrc: String? = null,
)
