/*
 * Loads a cold-start survey when constructed, collects the user's picks of languages, genres and
 * one era, then sends them to the repository or asks it to skip the survey. The survey, loading,
 * done and error flags are exposed read-only, while the three selection flows are public and
 * mutable, so the screen writes `selectedEra` directly and changes the sets through the toggle
 * methods. `activeContextId` is passed on each submit or skip, so it has to be set before those
 * calls. Success sets `isSubmitted`, failure sets `errorMessage`, and `clearErrorMessage` resets
 * the error.
 */
package com.mideza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.SurveyAnswer
import com.mideza.app.data.model.SurveyResponse
import com.mideza.app.data.repository.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ColdStartViewModel(
    private val repository: MusicRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {

    private val _survey = MutableStateFlow<SurveyResponse?>(null)
    val survey: StateFlow<SurveyResponse?> = _survey

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _isSubmitted = MutableStateFlow(false)
    val isSubmitted: StateFlow<Boolean> = _isSubmitted

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    // 選中的偏好語言
    val selectedLanguage = MutableStateFlow<Set<String>>(emptySet())
    // 選中的偏好流派
    val selectedGenres = MutableStateFlow<Set<String>>(emptySet())
    // 選中的年代
    val selectedEra = MutableStateFlow("")

    // 追蹤當前請求用的 contextId
    var activeContextId: Int? = null

    var activeContextName: String? = null

    init {
        loadSurvey()
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    /**
     * The loading flag stays true only while the fetch runs, and the fetched result, which may be
     * null, is stored as it is.
     */
    private fun loadSurvey() {
        viewModelScope.launch {
            _isLoading.value = true
            val result = repository.getColdStartSurvey()
            _survey.value = result
            _isLoading.value = false
        }
    }

    /**
     * A fresh set is built and assigned, because changing the current set in place and assigning
     * it back would compare equal and `StateFlow` would not emit.
     */
    fun toggleLanguage(languageId: String) {
        val current = selectedLanguage.value.toMutableSet()
        if (languageId in current) {
            current.remove(languageId)
        } else {
            current.add(languageId)
        }
        selectedLanguage.value = current
    }

    fun toggleGenre(genreId: String) {
        val current = selectedGenres.value.toMutableSet()
        if (genreId in current) {
            current.remove(genreId)
        } else {
            current.add(genreId)
        }
        selectedGenres.value = current
    }

    /**
     * All three parts are required, so an empty era string such as the initial `""` blocks
     * submission even with languages and genres chosen.
     */
    fun canSubmit(): Boolean {
        return selectedLanguage.value.isNotEmpty() &&
                selectedGenres.value.isNotEmpty() &&
                selectedEra.value.isNotEmpty()
    }

    fun submit() {
        // Calls made before the form is complete return quietly, with no error message.
        if (!canSubmit()) return
        viewModelScope.launch {
            _isLoading.value = true
            val answer = SurveyAnswer(
                language = selectedLanguage.value.toList(),
                genre = selectedGenres.value.toList(),
                era = selectedEra.value

            )
            val success = repository.submitColdStartSurvey(answer, activeContextId)
            // The loading flag is cleared before the outcome is checked, so both branches leave it
            // off.
            _isLoading.value = false
            if (success) {
                _isSubmitted.value = true
            } else {
                _errorMessage.value = "提交失敗，請檢查網路或伺服器狀態"
            }
        }
    }

    /**
     * Unlike `submit`, no selection check is made, so skipping works with nothing chosen.
     */
    fun skip() {
        viewModelScope.launch {
            _isLoading.value = true
            val success = repository.skipColdStart(activeContextId)
            _isLoading.value = false
            if (success) {
                _isSubmitted.value = true
            } else {
                _errorMessage.value = "跳過失敗，請檢查網路或伺服器狀態"
            }
        }
    }
}
