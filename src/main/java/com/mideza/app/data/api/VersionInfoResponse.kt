/*
 * Top-level version info reply holding latest_version and lang, with the current release nested as
 * a VersionInfoRelease object.
 */
package com.mideza.app.data.api

import com.google.gson.annotations.SerializedName

data class VersionInfoResponse(
    @SerializedName("latest_version") val latestVersion: String? = null,
    val lang: String? = null,
    @SerializedName("current_release") val currentRelease: VersionInfoRelease? = null,
)
