package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/** 分享信息响应 */
data class ShareInfoResponse(
    @SerializedName("status") val status: String,
    @SerializedName("share_id") val shareId: String?,
    @SerializedName("song_id") val songId: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("artist") val artist: String?,
    @SerializedName("album") val album: String?,
    @SerializedName("thumbnail_url") val thumbnailUrl: String?,
    @SerializedName("duration") val duration: Float? = 0f,
)
