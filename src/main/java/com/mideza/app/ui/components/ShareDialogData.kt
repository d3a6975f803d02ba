/*
 * Bundles a song's title, artist and share URL, with a cover URL that defaults to null.
 */
package com.mideza.app.ui.components

data class ShareDialogData(
    val songTitle: String,
    val artist: String,
    val shareUrl: String,
    val coverUrl: String? = null
)
