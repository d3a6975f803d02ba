/*
 * Bundles one release's version, title, date and categorized update highlights.
 */
package com.mideza.app.ui.components

data class VersionReleaseInfo(
    val version: String,
    val title: String,
    val releaseDate: String,
    val categories: List<UpdateHighlightCategory>
)
