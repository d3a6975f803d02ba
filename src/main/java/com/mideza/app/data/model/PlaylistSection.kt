/*
 * Groups songs under a string id, title and type, all of them required.
 */
package com.mideza.app.data.model

data class PlaylistSection(
    val id: String,
    val title: String,
    val songs: List<Song>,
    val type: String
)
