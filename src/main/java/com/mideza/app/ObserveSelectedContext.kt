/*
 * For each selected context that ContextViewModel emits, passes its id to the player and reloads
 * liked songs.
 */
package com.mideza.app

import com.mideza.app.ui.viewmodel.ContextViewModel
import com.mideza.app.ui.viewmodel.LibraryViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel

suspend fun observeSelectedContext(
    contextViewModel: ContextViewModel,
    playerViewModel: PlayerViewModel,
    libraryViewModel: LibraryViewModel
) {
    contextViewModel.selectedContext.collect { ctx ->
        playerViewModel.activeContextId = if (ctx.id == 0) null else ctx.id

        libraryViewModel.loadLikedSongs()
    }
}
