/*
 * Turns each ApiService call into a suspend function that catches Exception and returns a fallback
 * (an empty list, null, false, an "error" status or a message pair), so callers get a value
 * instead of a network failure. Most failures are logged under the tag MusicRepo; a few are
 * swallowed silently. The only state kept is the set of liked song ids, published as a StateFlow.
 * likeSong, unlikeSong, getLikedSongs and isSongLiked update that set from server replies. Context
 * session, quarantine, cold-start, share and preference calls pass straight through.
 */
package com.mideza.app.data.repository

import android.util.Log
import com.mideza.app.data.api.ApiService
import com.mideza.app.data.model.ChangePasswordRequest
import com.mideza.app.data.model.Context
import com.mideza.app.data.model.ContextMode
import com.mideza.app.data.model.ContextSessionRequest
import com.mideza.app.data.model.ContextSessionResponse
import com.mideza.app.data.model.HomepageResponse
import com.mideza.app.data.model.LikeResponse
import com.mideza.app.data.model.LoginRequest
import com.mideza.app.data.model.LoginResponse
import com.mideza.app.data.model.PreferenceActionRequest
import com.mideza.app.data.model.QuarantineRecordRequest
import com.mideza.app.data.model.QuarantineResolveRequest
import com.mideza.app.data.model.ShareInfoResponse
import com.mideza.app.data.model.ShareResponse
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.SurveyAnswer
import com.mideza.app.data.model.SurveyResponse
import com.mideza.app.data.model.UserPreferencesRequest
import com.mideza.app.data.model.UserPreferencesResponse
import com.mideza.app.data.model.UserProfileResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class MusicRepository(private val api: ApiService) {

    // ── 已按讚歌曲清單（以 song_id 為 key）──
    private val _likedSongIds = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Read-only view for collectors. Writers always assign a new Set, never mutate in place, so
     * every change emits. It starts empty and only learns ids from server replies.
     */
    val likedSongIds: StateFlow<Set<String>> = _likedSongIds.asStateFlow()

    /**
     * On any failure the stack trace is printed and an empty list returned, so an error looks the
     * same as a search with no matches.
     */
    suspend fun search(query: String?): List<Song> = try {
        api.search(query).results
    } catch (e: Exception) { e.printStackTrace(); emptyList() }

    /**
     * Same fallback as search, but nothing is printed or logged.
     */
    suspend fun searchExtended(query: String?): List<Song> = try {
        api.searchExtended(query).results
    } catch (e: Exception) {
        // 如果升級版失敗，靜默回退為空清單
        emptyList()
    }

    /**
     * Failures become a LoginResponse with status "error" and the exception message, which may be
     * null, so callers branch on status rather than catching.
     */
    suspend fun login(username: String, password: String): LoginResponse = try {
        api.login(LoginRequest(username, password))
    } catch (e: Exception) {
        LoginResponse(status = "error", message = e.message)
    }

    /**
     * Returns nothing, so the caller cannot tell whether the server accepted the logout; errors
     * are only logged.
     */
    suspend fun logout(token: String?) {
        try {
            api.logout(token)
        } catch (e: Exception) {
            Log.e("MusicRepo", "logout error: ${e.message}")
        }
    }

    suspend fun changePassword(oldPwd: String, newPwd: String): Pair<Boolean, String> {
        return try {
            val response = api.changePassword(ChangePasswordRequest(oldPwd, newPwd))
            // Success needs both an HTTP 2xx and a body status of "ok"; a 2xx with any other
            // status falls into the failure branch.
            if (response.isSuccessful && response.body()?.status == "ok") {
                Pair(true, "密碼變更成功！")
            } else {
                var detail = response.body()?.detail ?: response.body()?.message
                // 回應本文沒有訊息時，改從錯誤本文的 JSON 取出
                if (detail.isNullOrBlank()) {
                    // A failed response's text is only in errorBody, and OkHttp's string()
                    // consumes it, so it is read once into errorText.
                    val errorText = response.errorBody()?.string()
                    if (!errorText.isNullOrBlank()) {
                        try {
                            val json = JSONObject(errorText)
                            // "detail" wins, then "message", then blank. For example, an error
                            // body of {"message":"wrong password"} yields "wrong password".
                            // Malformed JSON is ignored by the empty catch, leaving detail blank.
                            detail = json.optString("detail", json.optString("message", ""))
                        } catch (e: Exception) {}
                    }
                }
                // A blank detail from every source falls back to the generic failure text.
                Pair(false, if (detail.isNullOrBlank()) "修改密碼失敗" else detail)
            }
        } catch (e: Exception) {
            // A thrown exception (network, parsing) reports its own message, or the generic
            // network/server text when it has none.
            Pair(false, e.message ?: "網路或伺服器錯誤")
        }
    }

    /**
     * null signals failure; mode and state are forwarded as given, null included.
     */
    suspend fun getHomepage(mode: String? = null, state: String? = null): HomepageResponse? = try {
        api.getHomepage(mode, state)
    } catch (e: Exception) {
        Log.e("MusicRepo", "getHomepage error: ${e.message}")
        null
    }

    /**
     * true whenever the call returns without throwing; the response content is ignored.
     */
    suspend fun skipColdStart(): Boolean = try {
        api.skipColdStart()
        true
    } catch (e: Exception) {
        Log.e("MusicRepo", "skipColdStart error: ${e.message}")
        false
    }

    suspend fun getColdStartSurvey(): SurveyResponse? = try {
        api.getColdStartSurvey()
    } catch (e: Exception) {
        null
    }

    /**
     * Only a real Boolean true under "needs_survey" gives true. A missing key, a non-Boolean value
     * such as the string "true", or any failure all give false, so an outage reads as "no survey
     * needed".
     */
    suspend fun getColdStartStatus(): Boolean = try {
        val map = api.getColdStartStatus()
        (map["needs_survey"] as? Boolean) ?: false
    } catch (e: Exception) {
        false
    }

    suspend fun submitColdStartSurvey(answer: SurveyAnswer, contextId: Int? = null): Boolean = try {
        api.submitColdStartSurvey(answer)
        true
    } catch (e: Exception) {
        Log.e("MusicRepo", "submitSurvey error: ${e.message}")
        false
    }

    /**
     * A call written skipColdStart() resolves to the parameterless overload above, because Kotlin
     * prefers a candidate that needs no default arguments. That is also why the call below does
     * not recurse into this overload.
     */
    suspend fun skipColdStart(contextId: Int? = null): Boolean {
        return skipColdStart()
    }

    // ═════════════ Context Engine Methods ═════════════

    suspend fun getContextModes(): List<ContextMode> = try {
        api.getContextModes().modes
    } catch (e: Exception) {
        Log.e("MusicRepo", "getContextModes error: ${e.message}")
        emptyList()
    }

    suspend fun getWorldDiscoveryRadio(limit: Int = 20): List<Song> = try {
        // Reads the songs field of the reply, whereas search and recommendation calls read
        // results.
        api.getWorldDiscoveryRadio(limit).songs
    } catch (e: Exception) {
        Log.e("MusicRepo", "getWorldDiscoveryRadio error: ${e.message}")
        emptyList()
    }

    suspend fun getArtistRadio(artist: String, seedSongId: String? = null, limit: Int = 25): List<Song> = try {
        api.getArtistRadio(artist, seedSongId = seedSongId, limit = limit).results
    } catch (e: Exception) {
        Log.e("MusicRepo", "getArtistRadio error: ${e.message}")
        emptyList()
    }

    suspend fun getContextSession(deviceId: String): ContextSessionResponse? = try {
        api.getContextSession(deviceId)
    } catch (e: Exception) {
        Log.e("MusicRepo", "getContextSession error: ${e.message}")
        null
    }

    suspend fun updateContextSession(deviceId: String, mode: String, state: String): Boolean = try {
        // isSuccessful is false for non-2xx replies, and the catch also gives false, so callers
        // see one failure value for both cases.
        api.updateContextSession(ContextSessionRequest(deviceId, mode, state)).isSuccessful
    } catch (e: Exception) {
        Log.e("MusicRepo", "updateContextSession error: ${e.message}")
        false
    }

    suspend fun endContextSession(deviceId: String): Boolean = try {
        api.endContextSession(deviceId).isSuccessful
    } catch (e: Exception) {
        Log.e("MusicRepo", "endContextSession error: ${e.message}")
        false
    }

    suspend fun recordQuarantine(deviceId: String, mode: String, state: String, songIds: List<String>): Boolean = try {
        // The song id list is sent in one request together with the device, mode and state.
        api.recordQuarantine(QuarantineRecordRequest(deviceId, mode, state, songIds)).isSuccessful
    } catch (e: Exception) {
        Log.e("MusicRepo", "recordQuarantine error: ${e.message}")
        false
    }

    suspend fun resolveQuarantine(deviceId: String, mode: String, state: String, action: String, newMode: String? = null, newState: String? = null): Boolean = try {
        // newMode and newState are optional and forwarded as null when not given.
        api.resolveQuarantine(QuarantineResolveRequest(deviceId, mode, state, action, newMode, newState)).isSuccessful
    } catch (e: Exception) {
        Log.e("MusicRepo", "resolveQuarantine error: ${e.message}")
        false
    }

    suspend fun getContexts(): List<Context> = try {
        api.getContexts().contexts
    } catch (e: Exception) {
        Log.e("MusicRepo", "getContexts error: ${e.message}")
        emptyList()
    }

    suspend fun createContext(name: String): Context? = try {
        // The name is sent as a single-key map body.
        api.createContext(mapOf("name" to name))
    } catch (e: Exception) {
        Log.e("MusicRepo", "createContext error: ${e.message}")
        null
    }

    /**
     * Returns nothing; a failed delete is only logged.
     */
    suspend fun deleteContext(contextId: Int) {
        try {
            api.deleteContext(contextId)
        } catch (e: Exception) {
            Log.e("MusicRepo", "deleteContext error: ${e.message}")
        }
    }


    suspend fun getRecommendations(
        songId: String? = null,
        mode: String? = null,
        state: String? = null,
        consecutiveSkips: Int = 0,
        limit: Int = 25,
        excludeIds: List<String> = emptyList(),   // 排除的歌曲 IDs，防重複推薦
        contextId: Int? = null                    // 使用者自定義情境 ID
    ): List<Song> = try {
        // ["a","b"] is sent as "a,b". An empty list sends null instead, so no exclusion parameter
        // is built.
        val excludeParam = if (excludeIds.isNotEmpty()) excludeIds.joinToString(",") else null
        api.recommend(songId, mode, state, consecutiveSkips, limit, excludeParam).results
    } catch (e: Exception) {
        Log.e("MusicRepo", "getRecommendations error: ${e.message}")
        emptyList()
    }

    suspend fun reportPlayback(
        songId: String,
        completionRate: Float,
        isManualSkip: Boolean,
        mode: String? = null,
        state: String? = null
    ) {
        try {
            // Called for its effect only; the reply is not read, and a failure must not interrupt
            // playback.
            api.reportPlayback(songId, completionRate, isManualSkip, mode, state)
        } catch (e: Exception) {
            // 回報失敗不阻擋播放
            Log.e("MusicRepo", "reportPlayback error: ${e.message}")
        }
    }

    suspend fun likeSong(songId: String, mode: String? = null, state: String? = null, force: Boolean = false, replaceSongId: String? = null): LikeResponse? = try {
        // force=false is sent as null rather than false, so only forced requests carry the flag.
        val response = api.likeSong(songId, mode, state, if (force) true else null, replaceSongId)
        // The local set changes only when the server answers "liked"; any other status is returned
        // to the caller with the set untouched.
        if (response.status == "liked") {
            val current = _likedSongIds.value.toMutableSet()
            // The replaced id is removed before the new one is added. For example, {a} liking b
            // with replacedSongId a becomes {b}.
            response.replacedSongId?.let { current.remove(it) }
            current.add(songId)
            _likedSongIds.value = current
        }
        response
    } catch (e: Exception) {
        Log.e("MusicRepo", "likeSong error: ${e.message}")
        null
    }

    suspend fun addPreference(type: String, key: String): Boolean = try {
        // Both preference calls report only isSuccessful, or false on exception.
        api.addPreference(PreferenceActionRequest(type, key)).isSuccessful
    } catch (e: Exception) {
        Log.e("MusicRepo", "addPreference error: ${e.message}")
        false
    }

    suspend fun dismissPreference(type: String, key: String): Boolean = try {
        api.dismissPreference(PreferenceActionRequest(type, key)).isSuccessful
    } catch (e: Exception) {
        Log.e("MusicRepo", "dismissPreference error: ${e.message}")
        false
    }

    suspend fun unlikeSong(songId: String, mode: String? = null, state: String? = null) {
        try {
            api.unlikeSong(songId, mode, state)
            // The id is removed only after the API call returns without throwing; on failure the
            // set keeps it.
            _likedSongIds.value = _likedSongIds.value - songId
        } catch (e: Exception) {
            Log.e("MusicRepo", "unlikeSong error: ${e.message}")
        }
    }

    suspend fun dislikeSong(songId: String, mode: String? = null, state: String? = null): String = try {
        // The server's status string is returned, or "error" if the call throws.
        api.dislikeSong(songId, mode, state).status
    } catch (_: Exception) { "error" }

    // ── 我的最愛：取得已按讚的歌曲清單 ──
    suspend fun getLikedSongs(): List<Song> = try {
        val songs = api.getLikedSongs().results
        // The whole set is replaced by the server list, so local ids not on the server are
        // dropped.
        _likedSongIds.value = songs.map { it.songId }.toSet()
        songs
    } catch (_: Exception) { emptyList() }

    suspend fun isSongLiked(songId: String): Boolean = try {
        val liked = api.isSongLiked(songId).isLiked
        // Adds or removes this one id to match the server. On failure the result is false and the
        // set is left unchanged.
        if (liked) _likedSongIds.value = _likedSongIds.value + songId
        else _likedSongIds.value = _likedSongIds.value - songId
        liked
    } catch (_: Exception) { false }

    suspend fun getPlaybackHistory(): List<Song> = try {
        // Failures give an empty list silently, with no log.
        api.getPlaybackHistory().results
    } catch (_: Exception) { emptyList() }

    suspend fun getSongById(songId: String): Song? = try {
        // null means the song could not be fetched, whatever the cause.
        api.getSongById(songId)
    } catch (e: Exception) {
        Log.e("MusicRepo", "getSongById error: ${e.message}")
        null
    }

    /**
     * Share creation and lookup both return null on failure after logging.
     */
    suspend fun createShare(songId: String): ShareResponse? = try {
        api.createShare(songId)
    } catch (e: Exception) {
        Log.e("MusicRepo", "createShare error: ${e.message}")
        null
    }

    suspend fun getShareInfo(shareId: String): ShareInfoResponse? = try {
        api.getShareInfo(shareId)
    } catch (e: Exception) {
        Log.e("MusicRepo", "getShareInfo error: ${e.message}")
        null
    }

    // ── 使用者個人資料 & 偏好 ──
    suspend fun getUserProfile(): UserProfileResponse? = try {
        api.getUserProfile()
    } catch (e: Exception) {
        Log.e("MusicRepo", "getUserProfile error: ${e.message}")
        null
    }

    suspend fun getUserPreferences(): UserPreferencesResponse? = try {
        api.getUserPreferences()
    } catch (e: Exception) {
        Log.e("MusicRepo", "getUserPreferences error: ${e.message}")
        null
    }

    suspend fun saveUserPreferences(req: UserPreferencesRequest): Boolean = try {
        // Saving reports isSuccessful only; the reply body is not examined.
        api.saveUserPreferences(req).isSuccessful
    } catch (e: Exception) {
        Log.e("MusicRepo", "saveUserPreferences error: ${e.message}")
        false
    }
}
