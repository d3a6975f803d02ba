/*
 * Pairs a numeric playlist id and name with its songs, empty unless given.
 */
package com.mideza.app.data.model

data class Playlist(
    val id: Int,
    val name: String,
    val songs: List<Song> = emptyList()
)
