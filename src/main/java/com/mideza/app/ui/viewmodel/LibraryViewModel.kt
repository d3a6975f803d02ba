/*
 * Holds the library screen's state: liked songs and playback history fetched from MusicRepository,
 * plus a search query, a language filter and an artist filter. Derived StateFlows recompute
 * language counts, top-artist counts and the filtered song list whenever the liked list or a
 * filter changes, and start only once first collected. The setters toggle, so passing the current
 * value clears that filter, and every language change also resets the artist. Liking goes through
 * the repository, whose duplicate warning is forwarded to a caller-supplied callback.
 */
package com.mideza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.utils.LanguageDetector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LibraryViewModel(private val repository: MusicRepository) : ViewModel() {
    /**
     * Starts empty and is emptied again at the start of each liked-songs load, so the derived
     * flows see an empty list until the fetch returns.
     */
    private val _likedSongs = MutableStateFlow<List<Song>>(emptyList())
    val likedSongs: StateFlow<List<Song>> = _likedSongs

    private val _playbackHistory = MutableStateFlow<List<Song>>(emptyList())
    val playbackHistory: StateFlow<List<Song>> = _playbackHistory

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    // Liked song IDs from MusicRepository
    val likedSongIds = repository.likedSongIds

    // Search and Filter States
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery

    /**
     * "all" means no language filter; any other value is compared with
     * LanguageDetector.detectLanguage output.
     */
    private val _selectedLang = MutableStateFlow("all")
    val selectedLang: StateFlow<String> = _selectedLang

    private val _selectedArtist = MutableStateFlow<String?>(null)
    val selectedArtist: StateFlow<String?> = _selectedArtist

    // Available languages with counts (ordered by frequency)
    val availableLangs: StateFlow<List<Pair<String, Int>>> = _likedSongs
        .map { songs ->
            val counts = mutableMapOf<String, Int>()
            // Detection runs per song on each emission; songs detected as "en", "en", "hi" give
            // counts en=2, hi=1.
            songs.forEach { song ->
                val lang = LanguageDetector.detectLanguage(song.title, song.artist)
                counts[lang] = (counts[lang] ?: 0) + 1
            }
            // Keys missing from LanguageDetector.LANG_DISPLAY are dropped, and the rest are
            // ordered by count, e.g. [(en, 2), (hi, 1)].
            counts.entries
                .filter { it.key in LanguageDetector.LANG_DISPLAY }
                .sortedByDescending { it.value }
                .map { Pair(it.key, it.value) }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Available artists with counts within currently selected language
    val availableArtists: StateFlow<List<Pair<String, Int>>> = combine(
        _likedSongs, _selectedLang
    ) { songs, lang ->
        val filtered = if (lang != "all") {
            // Uses the same detection as availableLangs, so artist counts match the selected
            // language.
            songs.filter { LanguageDetector.detectLanguage(it.title, it.artist) == lang }
        } else songs
        
        val counts = mutableMapOf<String, Int>()
        filtered.forEach { song ->
            // Keep only the first artist of a multi-artist string
            val firstArtist = song.artist.split(Regex("(?i)\\b(?:feat|ft)\\b\\.?|&|,|/")).first().trim()
            // An artist string that begins with a separator has an empty first piece, which is not
            // counted.
            if (firstArtist.isNotEmpty()) {
                counts[firstArtist] = (counts[firstArtist] ?: 0) + 1
            }
        }
        // Order by frequency, take top 12
        counts.entries
            .sortedByDescending { it.value }
            .take(12)
            .map { Pair(it.key, it.value) }
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Final filtered and searchable songs output
    val filteredLikedSongs: StateFlow<List<Song>> = combine(
        _likedSongs, _searchQuery, _selectedLang, _selectedArtist
    ) { songs, query, lang, artist ->
        songs.filter { s ->
            val matchesQuery = query.isBlank() || 
                    s.title.contains(query, ignoreCase = true) || 
                    s.artist.contains(query, ignoreCase = true)
            
            val matchesLang = lang == "all" || 
                    LanguageDetector.detectLanguage(s.title, s.artist) == lang
            
            // A case-insensitive substring test on the full artist string, so choosing "A" also
            // keeps songs where A appears after "feat" or a comma.
            val matchesArtist = artist == null || 
                    s.artist.contains(artist, ignoreCase = true)
                    
            matchesQuery && matchesLang && matchesArtist
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    /**
     * Choosing the active language returns to "all", and the artist is cleared because the artist
     * list depends on the language.
     */
    fun setSelectedLang(lang: String) {
        if (_selectedLang.value == lang) {
            _selectedLang.value = "all" // Toggle off
        } else {
            _selectedLang.value = lang
        }
        _selectedArtist.value = null // Reset artist selection on language toggle
    }

    /**
     * Passing the selected artist again, or null, leaves no artist selected.
     */
    fun setSelectedArtist(artist: String?) {
        if (_selectedArtist.value == artist) {
            _selectedArtist.value = null // Toggle off
        } else {
            _selectedArtist.value = artist
        }
    }

    fun loadLikedSongs(contextId: Int? = null) {
        viewModelScope.launch {
            _isLoading.value = true
            _likedSongs.value = emptyList()
            val list = repository.getLikedSongs()
            _likedSongs.value = list
            _isLoading.value = false
        }
    }

    fun loadPlaybackHistory() {
        viewModelScope.launch {
            _isLoading.value = true
            val list = repository.getPlaybackHistory()
            _playbackHistory.value = list
            _isLoading.value = false
        }
    }

    fun toggleLikeSong(
        song: Song, 
        onDuplicateWarning: ((TargetSongInfo, List<DuplicateSongItem>) -> Unit)? = null
    ) {
        viewModelScope.launch {
            // The liked state is read from the repository at launch time, not taken from the song
            // object.
            val isLiked = repository.likedSongIds.value.contains(song.songId)
            if (isLiked) {
                repository.unlikeSong(song.songId)
            } else {
                val response = repository.likeSong(song.songId)
                // The callback runs only for a "duplicate_warning" status with a target song and a
                // non-empty duplicates list; a null response skips it.
                if (response?.status == "duplicate_warning" && response.targetSong != null) {
                    if (!response.duplicates.isNullOrEmpty()) {
                        onDuplicateWarning?.invoke(response.targetSong, response.duplicates)
                    }
                }
            }
        }
    }
}
