package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/** 创建分享链接响应 */
data class ShareResponse(
    @SerializedName("status") val status: String,
    @SerializedName("share_id") val shareId: String?,
    @SerializedName("share_url") val shareUrl: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("song_title") val songTitle: String?,
    @SerializedName("song_artist") val songArtist: String?,
    @SerializedName("detail") val detail: String? = null,
)
