/*
 * Holds the user's music preferences for the UI as read-only flows, loading and saving them
 * through the repository in viewModelScope coroutines. load fills preferences while isLoading is
 * true. save sends a request, stores success or failure in saveResult and, on success, replaces
 * preferences with the saved lists without reloading. After reacting to a result, the UI should
 * call clearSaveResult so the same outcome is not handled twice.
 */
package com.mideza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.mideza.app.data.model.UserPreferencesRequest
import com.mideza.app.data.model.UserPreferencesResponse
import com.mideza.app.data.repository.MusicRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════════
// 偏好設定 ViewModel
// ═══════════════════════════════════════════════════════════════════

class PreferencesViewModel(
    private val repository: MusicRepository,
) : ViewModel() {

    /**
     * Null until load or a successful save sets it, and null again if the repository returns no
     * preferences.
     */
    private val _preferences = MutableStateFlow<UserPreferencesResponse?>(null)
    val preferences: StateFlow<UserPreferencesResponse?> = _preferences.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /**
     * Null means there is nothing to report; true or false is the outcome of the latest save.
     */
    private val _saveResult = MutableStateFlow<Boolean?>(null)
    val saveResult: StateFlow<Boolean?> = _saveResult.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _isLoading.value = true
            _preferences.value = repository.getUserPreferences()
            _isLoading.value = false
        }
    }

    fun save(
        preferredGenres: List<String>,
        preferredLanguages: List<String>,
        preferredEras: List<String>,
        dislikedArtists: List<String>,
        dislikedGenres: List<String>,
        dislikedLanguages: List<String>,
    ) {
        viewModelScope.launch {
            _isSaving.value = true
            val success = repository.saveUserPreferences(
                UserPreferencesRequest(
                    preferredGenres = preferredGenres,
                    preferredLanguages = preferredLanguages,
                    preferredEras = preferredEras,
                    dislikedArtists = dislikedArtists,
                    dislikedGenres = dislikedGenres,
                    dislikedLanguages = dislikedLanguages,
                )
            )
            // Set before isSaving turns false, so observers already have the outcome when saving
            // stops.
            _saveResult.value = success
            if (success) {
                // Copies the submitted lists into local state so the screen shows what was stored
                // without another load.
                _preferences.value = UserPreferencesResponse(
                    preferredGenres = preferredGenres,
                    preferredLanguages = preferredLanguages,
                    preferredEras = preferredEras,
                    dislikedArtists = dislikedArtists,
                    dislikedGenres = dislikedGenres,
                    dislikedLanguages = dislikedLanguages,
                )
            }
            _isSaving.value = false
        }
    }

    fun clearSaveResult() { _saveResult.value = null }
}
