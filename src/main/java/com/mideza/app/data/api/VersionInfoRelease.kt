/*
 * One release: version, title, release_date and a nested list of VersionInfoHighlight entries.
 */
package com.mideza.app.data.api

import com.google.gson.annotations.SerializedName

data class VersionInfoRelease(
    val version: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    val title: String? = null,
    val highlights: List<VersionInfoHighlight>? = emptyList(),
)
