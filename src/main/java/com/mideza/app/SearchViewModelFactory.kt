/*
 * Lets a ViewModelProvider build a SearchViewModel with its Application and MusicRepository.
 */
package com.mideza.app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.viewmodel.SearchViewModel

class SearchViewModelFactory(
    private val application: Application,
    private val repository: MusicRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Returns a new SearchViewModel for any requested modelClass, so callers should request
        // only that type.
        return SearchViewModel(application, repository) as T
    }
}
