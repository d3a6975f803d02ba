/*
 * Lets a ViewModelProvider build a RecognitionViewModel with its Application and
 * RecognitionRepository.
 */
package com.mideza.app

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.data.repository.RecognitionRepository
import com.mideza.app.ui.viewmodel.RecognitionViewModel

class RecognitionViewModelFactory(
    private val application: Application,
    private val repository: RecognitionRepository
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return RecognitionViewModel(application, repository) as T
    }
}
