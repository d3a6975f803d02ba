/*
 * Gson request body that records a list of song IDs for one device under a mode and state.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Mode and state have no SerializedName, so their JSON keys are the property names.
 */
data class QuarantineRecordRequest(
    @SerializedName("device_id")
    val deviceId: String,
    val mode: String,
    val state: String,
    @SerializedName("song_ids")
    val songIds: List<String>
)
