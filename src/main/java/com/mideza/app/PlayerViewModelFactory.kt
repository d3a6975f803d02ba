/*
 * Builds a PlayerViewModel with an Application and three repositories, which a default
 * ViewModelProvider cannot pass in.
 */
package com.mideza.app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.data.repository.LyricsRepository
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.data.repository.PlayerRepository
import com.mideza.app.ui.viewmodel.PlayerViewModel

class PlayerViewModelFactory(
    private val application: Application,
    private val repository: MusicRepository,
    private val playerRepository: PlayerRepository,
    private val lyricsRepository: LyricsRepository
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked: a PlayerViewModel is returned whatever modelClass is requested, so
     * callers must ask for that type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PlayerViewModel(application, repository, playerRepository, lyricsRepository) as T
    }
}
