/*
 * Version check reply: status is required, force defaults to false, and latest_version and
 * download_url map to camel-case properties.
 */
package com.mideza.app.data.api

import com.google.gson.annotations.SerializedName

data class VersionResponse(
    val status: String,
    val message: String? = null,
    @SerializedName("latest_version") val latestVersion: String? = null,
    val force: Boolean = false,
    @SerializedName("download_url") val downloadUrl: String? = null,
)
