/*
 * Wraps a list of Song items with a status, an optional message and a count.
 */
package com.mideza.app.data.model

data class WorldRadioResponse(
    val status: String = "ok",
    val message: String? = null,
    val count: Int? = null,
    val songs: List<Song> = emptyList()
)
