/*
 * Keeps the home screen's state in StateFlows. loadHomepage fills the personal and fixed
 * playlists, the survey flag and the liked-song ids from MusicRepository, and toggleLikeSong and
 * dislikeSong change that state after user actions. Each public flow is a read-only view of a
 * private MutableStateFlow that only this class writes. Network calls run in viewModelScope, so
 * their results land after the calling method has returned, and a newer call never cancels an
 * older one.
 */
package com.mideza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mideza.app.data.api.ApiClient
import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.PlaylistSection
import com.mideza.app.data.model.PreferencePrompt
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.data.repository.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(private val repository: MusicRepository) : ViewModel() {
    // 個人化推薦
    private val _personalPlaylists = MutableStateFlow<List<PlaylistSection>>(emptyList())
    val personalPlaylists: StateFlow<List<PlaylistSection>> = _personalPlaylists

    // 固定推薦
    private val _fixedPlaylists = MutableStateFlow<List<PlaylistSection>>(emptyList())
    val fixedPlaylists: StateFlow<List<PlaylistSection>> = _fixedPlaylists

    // 是否已填寫問卷
    private val _hasSurveyRecord = MutableStateFlow(true)
    val hasSurveyRecord: StateFlow<Boolean> = _hasSurveyRecord

    // 以 Set 保存（O(1) 查重）
    private val _likedSongIds = MutableStateFlow<Set<String>>(emptySet())
    val likedSongIds: StateFlow<Set<String>> = _likedSongIds

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Passes the repository result straight through; because it is suspend, it must be called from
     * a coroutine.
     */
    suspend fun checkColdStartStatus(): Boolean? {
    return repository.getColdStartStatus()
    }

    fun loadHomepage(mode: String? = null, state: String? = null) {
        // Without a token nothing is requested and isLoading is left as it was.
        if (ApiClient.getToken() == null) {
            android.util.Log.w("HomeVM", "loadHomepage skipped: token is null")
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            val res = repository.getHomepage(mode, state)
            // On a null response the earlier lists, flag and liked ids stay as they were.
            if (res != null) {
                _personalPlaylists.value = res.personalPlaylists
                _fixedPlaylists.value    = res.fixedPlaylists
                _hasSurveyRecord.value   = res.hasSurveyRecord ?: true
                // 存成 Set
                _likedSongIds.value      = res.likedSongIds?.toSet() ?: emptySet()
            } else {
                android.util.Log.e("HomeVM", "getHomepage failed, response is null")
            }
            _isLoading.value = false
        }
    }

    fun loadHomepage(contextId: Int?) {
        loadHomepage(null, null)
    }

    fun toggleLikeSong(
        song: com.mideza.app.data.model.Song,
        mode: String? = null,
        state: String? = null,
        onDuplicateWarning: ((TargetSongInfo, List<DuplicateSongItem>) -> Unit)? = null,
        onPrompt: ((PreferencePrompt) -> Unit)? = null
    ) {
        // Checked before the request, so two quick taps both act on the same starting state. Each
        // result is applied to the set as it is when the request returns.
        val isLiked = _likedSongIds.value.contains(song.songId)

        viewModelScope.launch {
            if (isLiked) {
                // 直接取消收藏
                repository.unlikeSong(song.songId, mode, state)
                // The id is removed whatever unlikeSong returns, since its result is not checked.
                _likedSongIds.update { it - song.songId }
            } else {
                // 收藏歌曲，回應可能帶有重複警告
                val likeResponse = repository.likeSong(song.songId, mode, state)
                if (likeResponse != null) {
                    // 檢查是否要求向使用者進行替代確認
                    if (likeResponse.status == "duplicate_warning" && likeResponse.targetSong != null && !likeResponse.duplicates.isNullOrEmpty()) {
                        onDuplicateWarning?.invoke(likeResponse.targetSong, likeResponse.duplicates)
                        // Leaves the liked set unchanged and skips any preference prompt, so the
                        // song is not marked liked here.
                        return@launch
                    }
                    
                    // 移除被取代的歌曲
                    _likedSongIds.update { it - setOfNotNull(likeResponse.replacedSongId) + song.songId }
                    likeResponse.preferencePrompt?.let { prompt ->
                        onPrompt?.invoke(prompt)
                    }
                }
                // When likeSong returns null, the set is left unchanged, so a failed like adds
                // nothing.
            }
        }
    }

    /**
     * Songs are filtered out of both lists before the backend is told; sections stay even if they
     * end up empty, and the liked-id set is not touched.
     */
    fun dislikeSong(songId: String, mode: String? = null, state: String? = null) {
        // 優化前端 UI 呈現：立即將歌曲從純前端的兩個列表中移除
        _personalPlaylists.value = _personalPlaylists.value.map { section ->
            section.copy(songs = section.songs.filter { it.songId != songId })
        }
        _fixedPlaylists.value = _fixedPlaylists.value.map { section ->
            section.copy(songs = section.songs.filter { it.songId != songId })
        }

        // 後端非同步回報不喜歡
        viewModelScope.launch {
            // A failure is only logged; removed songs do not come back until the lists are loaded
            // again.
            try {
                repository.dislikeSong(songId, mode, state)
            } catch (e: Exception) {
                android.util.Log.e("HomeVM", "dislikeSong failed: ${e.message}")
            }
        }
    }

}
