/*
 * Backs a song search screen: it runs repository searches in viewModelScope, ranks the results
 * against the query and publishes them, with loading and searched flags, through StateFlows.
 * Search history lives in UserPreferences, and every history write is followed by
 * loadSearchHistory, so searchHistory mirrors the stored list. search replaces the results,
 * extendedSearch merges more into them, and onQueryChanged clears them.
 */
package com.mideza.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.data.repository.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(
    application: Application,
    private val repository: MusicRepository
) : AndroidViewModel(application) {

    /**
     * search resets this to null at the start of each run and sets it to the exception message, or
     * the class name, on failure; extendedSearch never touches it.
     */
    var lastError: String? = null

    val query = MutableStateFlow("")
    private val userPreferences = UserPreferences(application)
    private val _searchHistory = MutableStateFlow<List<String>>(emptyList())
    val searchHistory: StateFlow<List<String>> = _searchHistory.asStateFlow()

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below userPreferences
     * and _searchHistory.
     */
    init {
        loadSearchHistory()
    }

    fun loadSearchHistory() {
        _searchHistory.value = userPreferences.getSearchHistory()
    }

    fun saveHistoryItem(q: String) {
        userPreferences.saveSearchQuery(q)
        loadSearchHistory()
    }

    fun removeHistoryItem(q: String) {
        userPreferences.removeSearchQuery(q)
        loadSearchHistory()
    }

    fun clearAllHistory() {
        userPreferences.clearSearchHistory()
        loadSearchHistory()
    }

    // Exact title matches first, then title prefix, title substring, artist substring.
    private fun sortResults(results: List<Song>, query: String): List<Song> {
        val q = query.trim().lowercase()
        // For query "Love" (q = "love"), title "Love" scores 100, "Lovesong" 50, "My Love" 10, and
        // an artist "Love Band" 1; sortedByDescending is stable, so equal scores keep the
        // repository's order.
        return results.sortedByDescending { song ->
            val t = song.title.trim().lowercase()
            val a = song.artist.trim().lowercase()
            when {
                t == q -> 100
                t.startsWith(q) -> 50
                t.contains(q) -> 10
                a.contains(q) -> 1
                else -> 0
            }
        }
    }

    fun search(q: String) {
        // Blank queries are still searched but never saved to history.
        if (q.isNotBlank()) {
            saveHistoryItem(q)
        }
        viewModelScope.launch {
            _isLoading.value = true
            try {
                lastError = null
                val newResults = repository.search(q)
                _results.value = sortResults(newResults, q)
                // Set only on success, so a failed search leaves the previous flag value.
                _hasSearched.value = true
            } catch (e: Exception) {
                lastError = e.message ?: e.javaClass.simpleName
                _results.value = emptyList()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** Appends extended search results to the current ones, deduplicated by song id. */
    fun extendedSearch(q: String) {
        if (q.isNotBlank()) { saveHistoryItem(q) }
        viewModelScope.launch {
            _isLoading.value = true
            // There is no catch here, so a failure leaves the current results as they were and
            // lastError unchanged.
            try {
                val extra = repository.searchExtended(q)
                // Current results come first, so distinctBy keeps the existing copy when an extra
                // song has the same songId.
                val merged = (_results.value + extra).distinctBy { it.songId }
                _results.value = sortResults(merged, q)
            } finally {
                _isLoading.value = false
            }
        }
    }

    private val _results = MutableStateFlow<List<Song>>(emptyList())
    val results: StateFlow<List<Song>> = _results.asStateFlow()

    private val _hasSearched = MutableStateFlow(false)
    val hasSearched: StateFlow<Boolean> = _hasSearched.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val likedSongIds = repository.likedSongIds

    fun onQueryChanged() {
        // hasSearched stays false until the next successful search.
        _hasSearched.value = false
        _results.value = emptyList()
    }

    fun toggleLike(song: Song, onDuplicateWarning: ((TargetSongInfo, List<DuplicateSongItem>) -> Unit)? = null) {
        viewModelScope.launch {
            // Like or unlike is chosen from the current snapshot of liked ids.
            val likedIds = repository.likedSongIds.value
            if (likedIds.contains(song.songId)) {
                repository.unlikeSong(song.songId)
            } else {
                val response = repository.likeSong(song.songId)
                // The callback fires only for a like whose status is "duplicate_warning" with a
                // non-null target and at least one duplicate.
                if (response?.status == "duplicate_warning" &&
                    response.targetSong != null &&
                    !response.duplicates.isNullOrEmpty()) {
                    onDuplicateWarning?.invoke(response.targetSong, response.duplicates)
                }
            }
        }
    }
}
