/*
 * Request body that Gson serializes under the JSON keys old_password and new_password.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("old_password") val oldPassword: String,
    @SerializedName("new_password") val newPassword: String,
)
