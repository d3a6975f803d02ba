/*
 * Gson request body that resolves a device's quarantine for a mode and state with an action.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The optional new mode and new state default to null.
 */
data class QuarantineResolveRequest(
    @SerializedName("device_id")
    val deviceId: String,
    val mode: String,
    val state: String,
    val action: String,
    @SerializedName("new_mode")
    val newMode: String? = null,
    @SerializedName("new_state")
    val newState: String? = null
)
