package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/** 识别接口响应 */
data class RecognizeResponse(
    @SerializedName("status") val status: String,
    @SerializedName("matched") val matched: Boolean,
    @SerializedName("provider") val provider: String? = null,
    @SerializedName("recognized") val recognized: RecognizedTrack? = null,
    @SerializedName("song") val song: Song? = null,
    @SerializedName("candidates") val candidates: List<Song>? = null,
    @SerializedName("history_id") val historyId: Int? = null,
    @SerializedName("message") val message: String? = null,
)
