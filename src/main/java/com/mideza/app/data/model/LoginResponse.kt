/*
 * Gson target for a login reply; only status is required, while the user fields, token and message
 * may be absent.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val status: String,
    @SerializedName("user_id") val userId: Int? = null,
    val username: String? = null,
    @SerializedName("display_name") val displayName: String? = null,
    val token: String? = null,
    val message: String? = null
)
