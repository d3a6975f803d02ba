/*
 * Returns whether the song's id is in likedSongIds; a null song is never liked.
 */
package com.mideza.app.ui.viewmodel

import com.mideza.app.data.model.Song

internal fun PlayerViewModel.isLiked(song: Song?, likedSongIds: Set<String>): Boolean {
    return song?.songId?.let { likedSongIds.contains(it) } ?: false
}
