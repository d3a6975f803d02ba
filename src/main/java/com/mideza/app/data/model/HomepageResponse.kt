/*
 * Gson maps the homepage JSON onto this class, renaming its snake_case keys, with two playlist
 * section lists, a survey flag and liked song IDs.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

data class HomepageResponse(
    @SerializedName("personal_playlists") val personalPlaylists: List<PlaylistSection>,
    @SerializedName("fixed_playlists") val fixedPlaylists: List<PlaylistSection>,
    // 标记用户是否已完成偏好问卷，缺省为 true
    @SerializedName("has_survey_record") val hasSurveyRecord: Boolean? = true,
    // 当前用户已喜欢的歌曲 ID 列表，缺省为空
    @SerializedName("liked_song_ids") val likedSongIds: List<String>? = emptyList()
)
