/*
 * Lets ViewModelProvider create a HomeViewModel that needs the MusicRepository given to this
 * factory. The result is cast to the requested T unchecked.
 */
package com.mideza.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.viewmodel.HomeViewModel

class HomeViewModelFactory(
    private val repository: MusicRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Always builds a HomeViewModel whatever modelClass is asked for.
        return HomeViewModel(repository) as T
    }
}
