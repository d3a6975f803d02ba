/*
 * Lets ViewModelProvider create a ContextViewModel with the MusicRepository and UserPreferences
 * held here. Both are passed through unchanged on each create call, and the result is cast
 * unchecked to the requested T.
 */
package com.mideza.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.viewmodel.ContextViewModel

class ContextViewModelFactory(
    private val repository: MusicRepository,
    private val preferences: UserPreferences
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Always builds a ContextViewModel whatever modelClass is asked for.
        return ContextViewModel(repository, preferences) as T
    }
}
