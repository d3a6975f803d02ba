/*
 * Lets ViewModelProvider create a LibraryViewModel around the MusicRepository held by this
 * factory. The instance is cast unchecked to whatever T was requested.
 */
package com.mideza.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.viewmodel.LibraryViewModel

class LibraryViewModelFactory(
    private val repository: MusicRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Always builds a LibraryViewModel whatever modelClass is asked for.
        return LibraryViewModel(repository) as T
    }
}
