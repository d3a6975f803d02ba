/*
 * One release highlight, with category defaulting to "feature" and items to an empty list.
 */
package com.mideza.app.data.api

data class VersionInfoHighlight(
    val category: String? = "feature",
    val tag: String? = null,
    val items: List<String>? = emptyList(),
)
