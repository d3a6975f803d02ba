/*
 * Declares the backend endpoints as suspend Retrofit methods, which ApiClient turns into a live
 * service bound to its current base URL. Every path is relative, so it resolves under the api/v1/
 * root that BASE_URL always ends with. Methods not wrapped in Response give the parsed body and
 * throw on a non-2xx reply, while Response-wrapped ones hand the status back for the caller to
 * check. Authorization and Accept-Language are never declared here; the shared client's
 * interceptor adds them to each request.
 */
package com.mideza.app.data.api

import com.mideza.app.data.model.ChangePasswordRequest
import com.mideza.app.data.model.ChangePasswordResponse
import com.mideza.app.data.model.Context
import com.mideza.app.data.model.ContextModesResponse
import com.mideza.app.data.model.ContextSessionRequest
import com.mideza.app.data.model.ContextSessionResponse
import com.mideza.app.data.model.ContextsResponse
import com.mideza.app.data.model.DeleteContextResponse

import com.mideza.app.data.model.HomepageResponse
import com.mideza.app.data.model.LikeResponse
import com.mideza.app.data.model.LoginRequest
import com.mideza.app.data.model.LoginResponse
import com.mideza.app.data.model.PlaybackState
import com.mideza.app.data.model.PlaybackStateRequest
import com.mideza.app.data.model.Playlist
import com.mideza.app.data.model.PreferenceActionRequest
import com.mideza.app.data.model.QuarantineRecordRequest
import com.mideza.app.data.model.QuarantineResolveRequest
import com.mideza.app.data.model.RecognitionHistoryResponse
import com.mideza.app.data.model.RecognizeResponse
import com.mideza.app.data.model.SearchResponse
import com.mideza.app.data.model.ShareInfoResponse
import com.mideza.app.data.model.ShareResponse
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.SurveyAnswer
import com.mideza.app.data.model.SurveyResponse
import com.mideza.app.data.model.UserPreferencesRequest
import com.mideza.app.data.model.UserPreferencesResponse
import com.mideza.app.data.model.UserProfileResponse
import com.mideza.app.data.model.WorldRadioResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Returns the parsed body directly, so a failed login reaches the caller as an exception
     * rather than a status code.
     */
    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * The token also travels as a query parameter, apart from the Authorization header the
     * interceptor adds; a null token drops the parameter.
     */
    @POST("auth/logout")
    suspend fun logout(@Query("token") token: String?): Response<Unit>

    @POST("user/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<ChangePasswordResponse>

    /**
     * Null arguments are left out of the query, while consecutive_skips and limit are always sent,
     * as 0 and 25 unless given. exclude_ids takes a single string that the caller has already
     * joined.
     */
    @GET("recommend")
    suspend fun recommend(
        @Query("song_id") songId: String? = null,
        @Query("mode") mode: String? = null,
        @Query("state") state: String? = null,
        @Query("consecutive_skips") consecutiveSkips: Int = 0,
        @Query("limit") limit: Int = 25,
        @Query("exclude_ids") excludeIds: String? = null
    ): SearchResponse

    @GET("search")
    suspend fun search(@Query("q") query: String?): SearchResponse

    @GET("search/extended")
    suspend fun searchExtended(@Query("q") query: String?): SearchResponse

    @GET("songs/liked")
    suspend fun getLikedSongs(): SearchResponse

    /**
     * Retrofit path-encodes the id, so reserved characters in it are escaped instead of splitting
     * the path.
     */
    @GET("songs/{song_id}")
    suspend fun getSongById(@Path("song_id") songId: String): Song

    @GET("songs/is_liked")
    suspend fun isSongLiked(@Query("song_id") songId: String): IsLikedResponse

    /**
     * Only song_id is required; force and replace_song_id are sent only when they are non-null.
     */
    @POST("songs/like")
    suspend fun likeSong(
        @Query("song_id") songId: String,
        @Query("mode") mode: String? = null,
        @Query("state") state: String? = null,
        @Query("force") force: Boolean? = null,
        @Query("replace_song_id") replaceSongId: String? = null
    ): LikeResponse

    /**
     * With no declared return type the body is discarded, and only a non-2xx status reaches the
     * caller, thrown as an exception.
     */
    @POST("songs/unlike")
    suspend fun unlikeSong(
        @Query("song_id") songId: String,
        @Query("mode") mode: String? = null,
        @Query("state") state: String? = null
    )

    @POST("songs/dislike")
    suspend fun dislikeSong(
        @Query("song_id") songId: String,
        @Query("mode") mode: String? = null,
        @Query("state") state: String? = null
    ): DislikeResponse

    /**
     * Returns the raw body unparsed; the caller reads it and must close it to release the
     * connection.
     */
    @GET("songs/{song_id}/lyrics")
    suspend fun getLyrics(@Path("song_id") songId: String): ResponseBody

    @POST("songs/{song_id}/lyrics/edit")
    suspend fun editLyrics(
        @Path("song_id") songId: String,
        @Body body: EditLyricsRequest
    ): EditLyricsResponse

    @POST("songs/{song_id}/lyrics/rematch")
    suspend fun rematchLyrics(
        @Path("song_id") songId: String
    ): ResponseBody

    /**
     * The path ends in /recognize, so the ApiClient interceptor raises this call's timeouts. The
     * body is sent as given, with its own content type.
     */
    @POST("recognize")
    suspend fun recognizeAudio(
        @Body body: RequestBody
    ): Response<RecognizeResponse>

    /**
     * This path ends in /history, so it keeps the default timeouts.
     */
    @GET("recognize/history")
    suspend fun getRecognitionHistory(): RecognitionHistoryResponse

    @DELETE("recognize/history/{history_id}")
    suspend fun deleteRecognitionHistory(
        @Path("history_id") historyId: Int
    ): Response<Unit>

    /**
     * Uses the same exclusion and limit rules as recommend, plus a required artist name.
     */
    @GET("recommend/artist")
    suspend fun getArtistRadio(
        @Query("artist") artist: String,
        @Query("seed_song_id") seedSongId: String? = null,
        @Query("exclude_ids") excludeIds: String? = null,
        @Query("limit") limit: Int = 25
    ): SearchResponse

    @GET("recommend/radio/world-discovery")
    suspend fun getWorldDiscoveryRadio(
        @Query("limit") limit: Int = 20
    ): WorldRadioResponse

    @GET("share/{share_id}")
    suspend fun getShareInfo(
        @Path("share_id") shareId: String
    ): ShareInfoResponse

    @POST("share/create")
    suspend fun createShare(
        @Query("song_id") songId: String
    ): ShareResponse

    /**
     * All report data goes in the query string. Nothing is returned, so only failures reach the
     * caller, as exceptions.
     */
    @POST("playback/report")
    suspend fun reportPlayback(
        @Query("song_id") songId: String,
        @Query("completion_rate") completionRate: Float,
        @Query("is_manual_skip") isManualSkip: Boolean,
        @Query("mode") mode: String? = null,
        @Query("state") state: String? = null
    )

    @GET("playback/history")
    suspend fun getPlaybackHistory(): SearchResponse

    @GET("user/profile")
    suspend fun getUserProfile(): UserProfileResponse

    // ── Context Mode Endpoints ──
    @GET("context/modes")
    suspend fun getContextModes(): ContextModesResponse

    /**
     * The session calls are keyed by a device_id that the caller supplies.
     */
    @GET("context/session")
    suspend fun getContextSession(@Query("device_id") deviceId: String): ContextSessionResponse

    @POST("context/session")
    suspend fun updateContextSession(@Body body: ContextSessionRequest): Response<Unit>

    @DELETE("context/session")
    suspend fun endContextSession(@Query("device_id") deviceId: String): Response<Unit>

    // ── Playback State (Cross-device sync) ──
    @POST("playback/state")
    suspend fun updatePlaybackState(@Body body: PlaybackStateRequest): Response<Unit>

    /**
     * The reply is parsed straight into PlaybackState, so a non-2xx reply throws instead of
     * returning null.
     */
    @GET("playback/state")
    suspend fun getPlaybackState(@Query("device_id") deviceId: String): PlaybackState

    // ── Cold Start Flow ──
    @GET("coldstart/status")
    suspend fun getColdStartStatus(): Map<String, @JvmSuppressWildcards Boolean>

    @GET("coldstart/survey")
    suspend fun getColdStartSurvey(): SurveyResponse

    @POST("coldstart/survey")
    suspend fun submitColdStartSurvey(@Body body: SurveyAnswer)

    @POST("coldstart/skip")
    suspend fun skipColdStart()

    @GET("user/preferences")
    suspend fun getUserPreferences(): UserPreferencesResponse

    @POST("user/preferences")
    suspend fun saveUserPreferences(@Body body: UserPreferencesRequest): Response<Unit>

    /**
     * platform defaults to "android", so callers usually pass only their version string.
     */
    @GET("version/check")
    suspend fun checkVersion(
        @Query("app_version") appVersion: String,
        @Query("platform") platform: String = "android"
    ): VersionResponse
    @GET("version/info")
    suspend fun getVersionInfo(
        @Query("lang") lang: String? = null
    ): VersionInfoResponse

    // ── Quarantine ──
    @POST("quarantine/record")
    suspend fun recordQuarantine(@Body body: QuarantineRecordRequest): Response<Unit>

    @POST("quarantine/resolve")
    suspend fun resolveQuarantine(@Body body: QuarantineResolveRequest): Response<Unit>

    // ── Preference actions ──
    @POST("user/preferences/dismiss")
    suspend fun dismissPreference(@Body body: PreferenceActionRequest): Response<Unit>

    @POST("user/preferences/add")
    suspend fun addPreference(@Body body: PreferenceActionRequest): Response<Unit>

    // ── Playlists ──
    @GET("playlists")
    suspend fun getPlaylists(): Response<List<Playlist>>

    /**
     * Gson serializes the map as a flat JSON object of string fields.
     */
    @POST("playlists")
    suspend fun createPlaylist(@Body body: Map<String, String>): Response<Playlist>

    @POST("playlists/{id}/add")
    suspend fun addSongToPlaylist(
        @Path("id") playlistId: Int,
        @Body body: Map<String, String>
    ): Response<Unit>

    // ── User contexts ──
    @GET("contexts")
    suspend fun getContexts(): ContextsResponse

    /**
     * Unlike the Response-wrapped calls, this returns the created Context directly and throws on
     * failure.
     */
    @POST("contexts")
    suspend fun createContext(@Body body: Map<String, String>): Context

    @DELETE("contexts/{id}")
    suspend fun deleteContext(@Path("id") contextId: Int): DeleteContextResponse

    @GET("homepage")
    suspend fun getHomepage(
        @Query("mode") mode: String? = null,
        @Query("state") state: String? = null
    ): HomepageResponse

    fun getStreamUrl(songId: String): String {
        return "${ApiClient.BASE_URL}stream/$songId"
    }
}
