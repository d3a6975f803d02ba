/*
 * Gson model for a yes/no reply whose JSON key is_liked maps to isLiked.
 */
package com.mideza.app.data.api

import com.google.gson.annotations.SerializedName

data class IsLikedResponse(
    @SerializedName("is_liked") val isLiked: Boolean,
)
