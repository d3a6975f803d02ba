/*
 * Holds the reply to a like request: a status, an optional preference prompt, target song details,
 * any duplicate songs and a replaced song ID.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

data class LikeResponse(
    @SerializedName("status") val status: String = "liked",
    @SerializedName("preference_prompt") val preferencePrompt: PreferencePrompt? = null,
    // 目标歌曲的基础信息
    @SerializedName("target_song") val targetSong: TargetSongInfo? = null,
    // 与已喜欢列表重复的歌曲条目
    @SerializedName("duplicates") val duplicates: List<DuplicateSongItem>? = null,
    // 被替换的歌曲 ID
    @SerializedName("replaced_song_id") val replacedSongId: String? = null
)
