/*
 * Lets ViewModelProvider create a ColdStartViewModel, which takes constructor arguments. The
 * MusicRepository and UserPreferences given to this factory are passed straight through on every
 * create call, and the result is cast to the requested T unchecked.
 */
package com.mideza.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.viewmodel.ColdStartViewModel

class ColdStartViewModelFactory(
    private val musicRepository: MusicRepository,
    private val userPreferences: UserPreferences
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Always builds a ColdStartViewModel whatever modelClass is asked for.
        return ColdStartViewModel(musicRepository, userPreferences) as T
    }
}
