/*
 * Returns a PreferencesViewModel built with the given repository for any requested class, cast
 * unchecked to the requested type.
 */
package com.mideza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.mideza.app.data.repository.MusicRepository

class PreferencesViewModelFactory(
    private val repository: MusicRepository,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return PreferencesViewModel(repository) as T
    }
}
