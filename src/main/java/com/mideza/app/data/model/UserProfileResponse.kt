/*
 * Maps a user profile JSON object, reading user_id, display_name and is_admin from snake_case
 * keys.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Absent keys leave status "ok", isAdmin false and the other fields null.
 */
data class UserProfileResponse(
    val status: String = "ok",
    @SerializedName("user_id") val userId: Int? = null,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    @SerializedName("is_admin") val isAdmin: Boolean = false
)
