package com.mideza.app

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.ui.screens.LibraryScreen
import com.mideza.app.ui.screens.SearchScreen
import com.mideza.app.ui.viewmodel.ContextViewModel
import com.mideza.app.ui.viewmodel.LibraryViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel
import com.mideza.app.ui.viewmodel.SearchViewModel

class MainActivity : AppCompatActivity() {

    // Search destination: wires the search screen's song actions to the player.
    @Composable
    private fun searchDestination(
        searchViewModel: SearchViewModel,
        playerViewModel: PlayerViewModel,
        activity: MainActivity,
        state: MutableState<Boolean>,
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onPlaySong: (Song) -> Unit = { song ->
            playSongNow(playerViewModel, song)
        }
        val onShareSong: (Song) -> Unit = { song ->
            shareSongFrom(playerViewModel, activity, song)
        }
        val onInsertNext: (Song) -> Unit = { song ->
            insertSongNext(playerViewModel, song)
        }
        val onAddToQueue: (Song) -> Unit = { song ->
            addSongToQueue(playerViewModel, song)
        }
        val onPlayFromSearch: (Song) -> Unit = { song ->
            playSongFromSearch(playerViewModel, song)
        }
        val onStartRadio: (Song) -> Unit = { song ->
            startSongRadio(playerViewModel, song)
        }
        val onOpenDialog: () -> Unit = {
            openDialog(state)
        }
        // Duplicate warnings are handed straight to the player model, so the search and library
        // screens raise them the same way.
        val onDuplicate: (TargetSongInfo, List<Song>) -> Unit = { target, dups ->
            warnDuplicates(playerViewModel, target, dups)
        }
        SearchScreen(
            viewModel            = searchViewModel,
            onPlaySong           = onPlaySong,
            onShareSong          = onShareSong,
            onInsertNext         = onInsertNext,
            onAddToQueue         = onAddToQueue,
            onPlayFromSearch     = onPlayFromSearch,
            onStartRadio         = onStartRadio,
            onOpenThemeInfo      = onOpenDialog,
            onTriggerDuplicateWarning = onDuplicate
        )
    }

    private fun playSongNow(model: PlayerViewModel, song: Song) {
        model.playSong(song, 0f, true)
    }

    private fun shareSongFrom(model: PlayerViewModel, activity: MainActivity, song: Song) {
        model.shareSong(activity, song)
    }

    private fun insertSongNext(model: PlayerViewModel, song: Song) {
        model.insertNext(song)
    }

    private fun addSongToQueue(model: PlayerViewModel, song: Song) {
        model.addToQueueEnd(song)
    }

    private fun playSongFromSearch(model: PlayerViewModel, song: Song) {
        // This makes the same call as playSongNow, so a tapped search result and the plain play
        // action start playback the same way.
        model.playSong(song, 0f, true)
    }

    private fun startSongRadio(model: PlayerViewModel, song: Song) {
        model.startArtistRadio(song)
    }

    private fun openDialog(state: MutableState<Boolean>) {
        // This only ever sets the flag to true. Whoever owns the state has to set it back to false
        // to close the dialog.
        state.value = true
    }

    private fun warnDuplicates(
        model: PlayerViewModel,
        target: TargetSongInfo,
        dups: List<Song>
    ) {
        model.triggerDuplicateWarning(target, dups)
    }

    // Library destination: wires the library screen's song actions to the player and
    // passes the selected context id (null when it is 0).
    @Composable
    private fun libraryDestination(
        contextViewModel: ContextViewModel,
        libraryViewModel: LibraryViewModel,
        playerViewModel: PlayerViewModel,
        activity: MainActivity,
        controller: NavHostController,
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // This is collected as state so the destination recomposes and passes a fresh id whenever
        // the selected context changes.
        val selectedContext = contextViewModel
            .selectedContext
            .collectAsState()
        val context = LocalContext.current
        val onPlaySection: (List<Song>, Song) -> Unit = { songs, song ->
            playSectionFromLibrary(playerViewModel, songs, song)
        }
        val onPlayShelf: (List<Song>, Song) -> Unit = { songs, song ->
            playSectionFromShelf(playerViewModel, songs, song)
        }
        val onPlaySong: (Song) -> Unit = { song ->
            playSongFromLibrary(playerViewModel, song)
        }
        val onStartRadio: (Song) -> Unit = { song ->
            startLibraryRadio(playerViewModel, song)
        }
        val onShare: (Song) -> Unit = { song ->
            shareLibrarySong(playerViewModel, activity, song)
        }
        val onDuplicate: (TargetSongInfo, List<Song>) -> Unit = { target, dups ->
            warnLibraryDuplicates(playerViewModel, target, dups)
        }
        val onBack: () -> Unit = {
            goBack(controller)
        }
        // This is read on every recomposition, so selectedId always follows the latest collected
        // value.
        val id = currentContext(selectedContext).id
        // An id of 0 means no context is selected, so the screen gets null instead of 0. For
        // example, id 0 gives null and id 7 gives 7.
        val selectedId = if (id != 0) id else null
        LibraryScreen(
            viewModel      = libraryViewModel,
            onPlaySection  = onPlaySection,
            onPlayShelf    = onPlayShelf,
            onPlaySong     = onPlaySong,
            onStartRadio   = onStartRadio,
            onShare        = onShare,
            onTriggerDuplicateWarning = onDuplicate,
            onBack         = onBack,
            selectedContextId = selectedId
        )
    }

    private fun playSectionFromLibrary(model: PlayerViewModel, songs: List<Song>, song: Song) {
        model.playFromSection(songs, song)
    }

    private fun playSectionFromShelf(model: PlayerViewModel, songs: List<Song>, song: Song) {
        // Shelf plays go through the same playFromSection call as section plays. The list and the
        // chosen song are passed on unchanged.
        model.playFromSection(songs, song)
    }

    private fun playSongFromLibrary(model: PlayerViewModel, song: Song) {
        // These are the same arguments the search screen's play actions use, so a library tap
        // plays the same way as a search tap.
        model.playSong(song, 0f, true)
    }

    private fun startLibraryRadio(model: PlayerViewModel, song: Song) {
        model.startArtistRadio(song)
    }

    private fun shareLibrarySong(model: PlayerViewModel, activity: MainActivity, song: Song) {
        model.shareSong(activity, song)
    }

    private fun warnLibraryDuplicates(
        model: PlayerViewModel,
        target: TargetSongInfo,
        dups: List<Song>
    ) {
        model.triggerDuplicateWarning(target, dups)
    }

    private fun goBack(controller: NavHostController) {
        // popBackStack returns false when nothing can be popped. The result is ignored, so back
        // does nothing in that case.
        controller.popBackStack()
    }
}
