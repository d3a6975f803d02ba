/*
 * Lets ViewModelProvider create an AuthViewModel even though it needs constructor arguments. The
 * Application, MusicRepository and UserPreferences held here are passed on unchanged each time
 * create runs.
 */
package com.mideza.app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.viewmodel.AuthViewModel

class AuthViewModelFactory(
    private val application: Application,
    private val repository: MusicRepository,
    private val preferences: UserPreferences
) : ViewModelProvider.Factory {
    /**
     * The cast to the generic T is erased at runtime, so the compiler cannot check it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Always builds an AuthViewModel whatever modelClass is asked for.
        return AuthViewModel(application, repository, preferences) as T
    }
}
