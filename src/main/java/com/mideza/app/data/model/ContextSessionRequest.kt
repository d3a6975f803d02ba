/*
 * Request body pairing a device_id with the chosen mode and state.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

data class ContextSessionRequest(
    @SerializedName("device_id") val deviceId: String,
    val mode: String,
    val state: String
)
