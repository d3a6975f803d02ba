/*
 * Groups a list of strings under a category name and a tag.
 */
package com.mideza.app.ui.components

data class UpdateHighlightCategory(
    val category: String,
    val tag: String,
    val items: List<String>
)
