/*
 * Keeps the player screen's state in StateFlows and drives a Media3 MediaController connected to
 * MusicService, treating the controller's playlist as the real playback state. Songs come from the
 * repositories (homepage playlists, recommendations, radios, share codes and handoffs). They go
 * into _queue, are turned into MediaItems with stream URLs, and are pushed to the controller with
 * setMediaItems or addMediaItems. syncStateWithController and the position loop read the
 * controller back into _currentSong, _isPlaying and the position, so _queue indices are expected
 * to line up with controller item indices. The controller connects asynchronously: until it does,
 * most calls do nothing through safe calls, and playSong parks itself in pendingPlayTask. Two
 * repeating coroutines run alongside: a position poll (120 ms, 1 s or 5 s) that also moves the
 * lyric highlight, and a 5-second report of the playing song and queue to the backend and to
 * UserPreferences.
 */
package com.mideza.app.ui.viewmodel

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.mideza.app.R
import com.mideza.app.data.api.ApiClient
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.ContextMode
import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.FatigueOption
import com.mideza.app.data.model.LyricsUiState
import com.mideza.app.data.model.PreferencePrompt
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.data.repository.LyricsRepository
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.data.repository.PlayerRepository
import com.mideza.app.player.MusicService
import com.mideza.app.ui.components.ShareDialogData
import com.mideza.app.utils.SleepTimerManager
import com.mideza.app.utils.SleepTimerState
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The view model receives its three repositories through the constructor and creates its own
 * UserPreferences and SleepTimerManager.
 */
class PlayerViewModel(
    application: Application,
    internal val repository: MusicRepository,
    private val playerRepository: PlayerRepository,
    private val lyricsRepository: LyricsRepository
) : AndroidViewModel(application) {
    /**
     * Read once at construction to seed currentMode, currentState and currentStateName, and
     * written again whenever the mode changes or playback state is reported.
     */
    val userPreferences = UserPreferences(application)

    /**
     * Moves from Loading to Empty, Success or Error in loadLyrics and rematchLyrics;
     * updateLyricIndex only picks a line while this is Success.
     */
    internal val _lyrics = MutableStateFlow<LyricsUiState>(LyricsUiState.Empty)
    val lyrics: StateFlow<LyricsUiState> = _lyrics.asStateFlow()

    /**
     * Holds -1 when no line is highlighted: after every lyrics load, and whenever the lyrics are
     * not Success or have no lines.
     */
    internal val _currentLyricIndex = MutableStateFlow(-1)
    val currentLyricIndex: StateFlow<Int> = _currentLyricIndex.asStateFlow()

    private val _isLyricsActive = MutableStateFlow(false)
    val isLyricsActive: StateFlow<Boolean> = _isLyricsActive.asStateFlow()

    /**
     * Plain field read by the position loop on each pass; setAppInForeground changes it and
     * restarts the loop so the new polling interval applies at once.
     */
    private var isAppInForeground = true

    // 重開後縮圖恢復用
    private val _lastRestoredSongId = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    val lastRestoredSongId: StateFlow<String?> = _lastRestoredSongId
    private val _lastRestoredPositionSeconds = kotlinx.coroutines.flow.MutableStateFlow(0f)
    val lastRestoredPositionSeconds: StateFlow<Float> = _lastRestoredPositionSeconds

    // 播放佇列（手動管理）
    internal val _queue = MutableStateFlow<List<Song>>(emptyList())
    /**
     * Index i here is assumed to be controller item i: removeFromQueue uses the same index for
     * both, and playSong only seeks by queue index when the two sizes match.
     */
    val queue: StateFlow<List<Song>> = _queue.asStateFlow()

    // 當前播放的歌曲
    internal val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()

    // 是否正在播放
    internal val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    // 重複模式
    internal val _repeatMode = MutableStateFlow(Player.REPEAT_MODE_OFF)
    val repeatMode: StateFlow<Int> = _repeatMode.asStateFlow()

    // 隨機模式
    internal val _shuffleModeEnabled = MutableStateFlow(false)
    val shuffleModeEnabled: StateFlow<Boolean> = _shuffleModeEnabled.asStateFlow()

    // 是否已按喜歡
    val isLiked: StateFlow<Boolean> = combine(
        currentSong,
        repository.likedSongIds
    ) { song, likedIds ->
        song != null && likedIds.contains(song.songId)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // 封殺提示訊息 (一次性事件)
    private val _blacklistedMessage = MutableStateFlow<String?>(null)
    /**
     * Set only when dislikeSong gets "blacklisted" back, and stays set until
     * clearBlacklistedMessage sets it to null, so the UI must clear it after showing it.
     */
    val blacklistedMessage: StateFlow<String?> = _blacklistedMessage

    // 串流失敗提示訊息
    internal val _streamErrorMessage = MutableStateFlow<String?>(null)
    val streamErrorMessage: StateFlow<String?> = _streamErrorMessage.asStateFlow()

    // 播放進度（秒）
    private val _playbackPosition = MutableStateFlow(0f)
    /**
     * Seconds as a Float, written by the position loop, by syncStateWithController and, ahead of
     * the controller, by playSong when the track changes.
     */
    val playbackPosition: StateFlow<Float> = _playbackPosition.asStateFlow()

    // 連續跳過次數
    internal var consecutiveSkips = 0
    /**
     * Within this class it is only set back to 0, by playSong on each manual pick.
     */
    internal var retryCount = 0

    // 可用場景/狀態選項
    val availableModes = MutableStateFlow<List<ContextMode>>(emptyList())
    /**
     * The mode and state keys are sent with recommendations, likes, reports and quarantine calls;
     * null means no context mode is chosen.
     */
    val currentMode = MutableStateFlow<String?>(userPreferences.lastMode)
    val currentState = MutableStateFlow<String?>(userPreferences.lastState)
    /**
     * Falls back to the same label that switchContextMode uses when no mode or state is given.
     */
    val currentStateName = MutableStateFlow<String>(userPreferences.lastStateName ?: "一般探索模式")
    // 是否正在切換撥放模式 (顯示等待動畫用)
    private val _isModeSwitching = MutableStateFlow(false)
    /**
     * True from the start of a mode or radio switch until the playlist request returns or fails.
     */
    val isModeSwitching: StateFlow<Boolean> = _isModeSwitching.asStateFlow()
    // 場景切換的短暫提示訊息
    private val _modeNoticeMessage = MutableStateFlow<String?>(null)
    /**
     * Each switch writes several messages in a row (switching, loading, playing or failed), so
     * collectors only see the latest value.
     */
    val modeNoticeMessage: StateFlow<String?> = _modeNoticeMessage.asStateFlow()

    // 時段疲勞提示（時間到）
    val fatiguePrompt = MutableStateFlow<FatiguePromptData?>(null)
    // 播放隔離強制換模式提示
    val showQuarantinePrompt = MutableStateFlow(false)

    // 定時關閉與睡眠計時器
    val sleepTimerManager = SleepTimerManager(viewModelScope)
    /**
     * Exposes the manager's own timer flow unchanged.
     */
    val sleepTimerState: StateFlow<SleepTimerState> = sleepTimerManager.timerState

    // 分享對話框資料
    val shareDialogData = MutableStateFlow<ShareDialogData?>(null)
    // 待收藏歌曲（分享碼解析後）
    val pendingShareSong = MutableStateFlow<Song?>(null)

    /**
     * Non-null while the duplicate-like dialog should show; dismissDuplicateWarning and
     * resolveDuplicateLike set it back to null.
     */
    val duplicateWarningState = MutableStateFlow<DuplicateWarningState?>(null)
    /**
     * Set from a like response and cleared by confirmPreferencePrompt or dismissPreferencePrompt
     * before they send the user's choice.
     */
    val preferencePrompt = MutableStateFlow<PreferencePrompt?>(null)

    /**
     * Holds what a duplicate_warning like response returned: the song being liked and the
     * already-liked songs it may duplicate.
     */
    data class DuplicateWarningState(
        val targetSong: TargetSongInfo,
        val duplicates: List<DuplicateSongItem>
    )

    // 當前使用的場景/狀態 ID；設定時一併更新 currentContextId
    var activeContextId: Int? = null
        set(value) {
            // Assigning activeContextId also overwrites currentContextId, while currentContextId
            // can still be set on its own.
            field = value
            currentContextId = value
        }

    /**
     * Holds a context id that is either mirrored from activeContextId or assigned directly.
     */
    var currentContextId: Int? = null

    /**
     * Holds the 5-second reporting loop; startStateReporting cancels the old job before starting a
     * new one, so only one loop runs.
     */
    private var stateReportJob: Job? = null
    /**
     * Holds the position polling loop; startPositionTracking cancels the old job first, so
     * restarting never leaves two polls running.
     */
    private var positionTrackingJob: Job? = null

    /**
     * Only one fatigue timer exists at a time; switching to a state without fatigue minutes, or to
     * no mode, cancels it.
     */
    private var fatigueTimerJob: Job? = null
    /**
     * Set to true by skipToNext and dislikeSong and to false by playSong; reportPlaybackBehavior
     * sends the current value with the playback report.
     */
    internal var isManualSkip = false

    /**
     * Each pass reads the controller, fixes the current song if the controller has moved or has
     * learned the duration, and updates the lyric line; the loop only stops when the job is
     * cancelled.
     */
    private fun startPositionTracking() {
        positionTrackingJob?.cancel()
        positionTrackingJob = viewModelScope.launch {
            while (true) {
                mediaController?.let {
                    _isPlaying.value = it.isPlaying
                    val posMs = it.currentPosition
                    // Negative positions are clamped to 0 before the millisecond value becomes
                    // seconds, e.g. 83500 ms gives 83.5f.
                    _playbackPosition.value = (if (posMs < 0) 0L else posMs) / 1000f

                    // 心跳同步：檢查當前媒體項目是否與 _currentSong 不一致 (處理系統通知欄切歌、或非線性播放)
                    val controllerSongId = it.currentMediaItem?.mediaId
                    // Catches track changes made outside this class, such as skipping from the
                    // notification or advancing automatically, and pulls the full state across.
                    if (controllerSongId != null && controllerSongId != _currentSong.value?.songId) {
                        android.util.Log.d("PlayerVM", "Heartbeat sync: detected song change to $controllerSongId")
                        syncStateWithController(it)
                    }

                    // 動態更新 duration：如果現在曲目的長度是 0，但 Media3 已解析出長度，則立即同步
                    _currentSong.value?.let { song ->
                        if (song.durationSeconds <= 0) {
                            val metaDurationMs = it.duration
                            // Media3 reports an unknown duration as a negative value, which is
                            // clamped to 0 so it is never stored as a duration.
                            val calculatedDuration = if (metaDurationMs <= 0) 0L else metaDurationMs
                            // Integer division drops the fraction: 215900 ms becomes 215 seconds.
                            val durationSeconds = (calculatedDuration / 1000).toInt()
                            if (durationSeconds > 0) {
                                android.util.Log.d("PlayerVM", "Dynamic duration fix: song ${song.songId} duration updated to $durationSeconds")
                                val updatedSong = song.copy(durationSeconds = durationSeconds)
                                _currentSong.value = updatedSong
                                // The same fixed copy replaces the queue entry so the queue view
                                // and the player show the same length.
                                _queue.value = _queue.value.map { queueSong ->
                                    if (queueSong.songId == song.songId) updatedSong else queueSong
                                }
                            }
                        }
                    }

                    // 只有在前景且歌詞面板啟用時，才執行高頻率的時間戳檢查（打字機同步）
                    android.util.Log.d("LyricsDebug", "startPositionTracking loop: isAppInForeground=$isAppInForeground, isLyricsActive=${_isLyricsActive.value}, position=${it.currentPosition}")
                    // The lyric lookup runs only while the app is visible and the lyrics panel is
                    // open, matching the 120 ms interval chosen below.
                    if (isAppInForeground && _isLyricsActive.value) {
                        updateLyricIndex(it.currentPosition)
                    }
                }
                
                // The interval is picked again on every pass, but a pass that is already sleeping
                // for 5 s only sees a change after it wakes, which is why the setters restart the
                // loop.
                val delayTime = if (!isAppInForeground) {
                    5000L // 背景模式：每 5 秒更新一次
                } else if (_isLyricsActive.value) {
                    120L  // 歌詞模式：每 120ms 更新一次
                } else {
                    1000L // 普通前景模式：每 1 秒更新一次進度條
                }
                delay(delayTime)
            }
        }
    }

    /**
     * Finds the line whose timestamp is the latest one not after the given position and publishes
     * its index; any state other than Success, or no lines, gives -1.
     */
    private fun updateLyricIndex(currentPositionMs: Long) {
        val lyricsState = _lyrics.value
        if (lyricsState !is LyricsUiState.Success) {
            android.util.Log.d("LyricsDebug", "updateLyricIndex: state is not Success: $lyricsState")
            _currentLyricIndex.value = -1
            return
        }
        val lines = lyricsState.lyrics
        if (lines.isEmpty()) {
            android.util.Log.d("LyricsDebug", "updateLyricIndex: lines is empty")
            _currentLyricIndex.value = -1
            return
        }

        // 尋找當前時間點的最後一句已發生歌詞
        val idx = lines.binarySearch { it.timeMs.compareTo(currentPositionMs) }
        val targetIndex = if (idx >= 0) {
            idx
        } else {
            (-idx - 2).coerceAtLeast(0)
        }
        
        android.util.Log.d("LyricsDebug", "updateLyricIndex: pos=$currentPositionMs, targetIndex=$targetIndex, size=${lines.size}")
        if (_currentLyricIndex.value != targetIndex) {
            _currentLyricIndex.value = targetIndex
        }
    }

    // ========== 定時關閉與睡眠計時 ==========
    fun startSleepTimer(minutes: Int) {
        // The controller is passed as it is, so it can be null if the service has not connected
        // yet.
        sleepTimerManager.startTimer(minutes, mediaController)
    }

    /**
     * Only turns on end-of-track mode; onSongEnded is what hands the track end to the manager.
     */
    fun setSleepTimerEndOfTrack() {
        sleepTimerManager.setEndOfTrackMode(true)
    }

    fun cancelSleepTimer() {
        sleepTimerManager.cancelTimer(mediaController)
    }

    // ========== 修改密碼 ==========
    fun changePassword(oldPwd: String, newPwd: String, callback: (Boolean, String) -> Unit) {
        // The repository returns a pair of success flag and message, which goes to the callback on
        // the view model's main-thread scope.
        viewModelScope.launch {
            val result = repository.changePassword(oldPwd, newPwd)
            callback(result.first, result.second)
        }
    }

    /**
     * Assigned once in init and handed to MediaController.releaseFuture in onCleared.
     */
    private val controllerFuture: ListenableFuture<MediaController>
    /**
     * Null until the connection future completes; pendingPlayTask, declared next, holds at most
     * one deferred call, and a newer playSong replaces an older one.
     */
    private var mediaController: MediaController? = null

    /** 在 mediaController 尚未就緒時暫存的待執行操作（如 playFromSection） */
    private var pendingPlayTask: (() -> Unit)? = null

    /**
     * Order at creation: fetch context modes, start the lyrics sync coroutine, request the
     * controller, then start state reporting. Reporting can start before the controller exists
     * because getCurrentPosition returns 0f until then.
     */
    init {
        loadAvailableModes()
        // 切歌時自動載入新歌曲的歌詞
        viewModelScope.launch { syncLyricsWithCurrentSong() }

        // 初始化 MediaController 連到 MusicService
        val sessionToken = SessionToken(
            getApplication(),
            ComponentName(getApplication(), MusicService::class.java)
        )
        // Building asynchronously connects to the session that MusicService publishes; the result
        // arrives through the listener below.
        controllerFuture = MediaController.Builder(getApplication(), sessionToken).buildAsync()
        // The listener runs on the main executor, so all controller calls and StateFlow writes
        // below happen on the main thread the controller was built on.
        controllerFuture.addListener(
            {
                // The listener fires only after the future has completed, so get() returns without
                // waiting.
                mediaController = controllerFuture.get()
                
                // 先以控制器現況同步 UI
                val ctrl = mediaController!!
                // Syncing before anything else shows whatever the service is already playing, for
                // example after the screen is reopened during playback.
                syncStateWithController(ctrl)
                
                // 若有待執行的播放任務（如 playFromSection 在 controller 就緒前就被呼叫）
                pendingPlayTask?.invoke()
                // The pending play runs after the sync, so playSong compares the requested song
                // with the controller's real current item; it is cleared so it runs only once.
                pendingPlayTask = null
                
                // 設定監聽器
                ctrl.addListener(PlayerListener(this, ctrl))
                // Position polling begins only here, once there is a controller to poll.
                startPositionTracking()

                // After connecting, the queue may already be near its end, so a preload check runs
                // straight away.
                viewModelScope.launch {
                    // 控制器就緒後，視剩餘佇列預載推薦歌曲
                    checkAndPreload()
                }
            },
            ContextCompat.getMainExecutor(getApplication())
        )
        // Starts the backend report loop, which skips its work while no current song is set.
        startStateReporting()
    }

    /** 手動觸發歌曲播放 */
    fun playSong(song: Song, startPositionSeconds: Float = 0f, forceRecommend: Boolean = false) {
        // Before the controller exists the call is deferred, and the song is still shown as
        // current so the UI reacts at once.
        val ctrl = mediaController
        if (ctrl == null) {
            pendingPlayTask = { playSong(song, startPositionSeconds, forceRecommend) }
            _currentSong.value = song
            return
        }
        android.util.Log.d("CoverDebug", "coverUrl = ${song.coverUrl}")
        // A manual pick clears the retry count that automatic retries build up.
        retryCount = 0  // 手動選歌清零重試計數
        // When the track really changes, the old one is paused and the position and playing flag
        // are preset, so the UI shows the new state before the controller catches up.
        val isSwitchingTrack = _currentSong.value?.songId != song.songId
        if (isSwitchingTrack) {
            ctrl.pause()
            _playbackPosition.value = startPositionSeconds
            // 直接設為 true 表示意圖播放
             _isPlaying.value = true
        }

        _currentSong.value = song
        // A song started here counts as a normal play, not a skip, for the next playback report.
        isManualSkip = false
        // 找這首歌在佇列中的位置，如果有的話直接跳過去播
        val queueSnap = _queue.value
        // The fast path below also requires every queue entry to have a controller item, so a
        // queue of 10 against an empty controller after a restart goes to the slow path.
        val indexInQueue = queueSnap.indexOfFirst { it.songId == song.songId }

        // 【同步完整性檢查】若佇列大小與播放器內項目數不符，代表佇列尚未同步到播放器，直接進入重新同步流程
        val queueSyncValid = ctrl.mediaItemCount == queueSnap.size

        // 快速路徑：直接跳到佇列中的位置
        if (!forceRecommend && indexInQueue >= 0 && queueSyncValid) {
            // Seeks by queue index, relying on the queue and the controller's items being in the
            // same order; seconds become milliseconds, so 12.5f gives 12500.
            ctrl.seekTo(indexInQueue, (startPositionSeconds * 1000).toLong())
            ctrl.play()
            // Restarting the loop reports the new song without waiting for the old 5-second cycle.
            startStateReporting()
            // 佇列剩餘不多時預載下一批
            checkAndPreload()
        } else {
            // Any mismatch, a song not in the queue, or forceRecommend goes through
            // playSongAndQueue in a coroutine.
            viewModelScope.launch {
                // _queue is read again inside playSongAndQueue because it may have changed since
                // queueSnap was taken.
                playSongAndQueue(song, forceRecommend, startPositionSeconds)
            }
        }
    }

    /** 將目前 _queue 同步到 MediaController 的播放清單 */
    internal fun syncQueueToPlayer(currentSongId: String, startPositionSeconds: Float = 0f) {
        // Replaces the controller's whole playlist with the current _queue and starts at the given
        // song and position; if the controller is null, every step does nothing.
        val queueSnapshot = _queue.value
        // The token is read once, so every item built in this call carries the same query
        // parameter, or none when no token is set.
        val token = ApiClient.getToken()
        val mediaItems = queueSnapshot.map { song ->
            val streamUrl = if (token != null) {
                "${ApiClient.BASE_URL}stream/${song.songId}?token=$token"
            } else {
                "${ApiClient.BASE_URL}stream/${song.songId}"
            }
            // The media id is the song id, which is what the heartbeat check and
            // syncStateWithController match against the queue.
            MediaItem.Builder()
                .setMediaId(song.songId)
                .setUri(streamUrl)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(song.title)
                        .setArtist(song.artist)
                        .setAlbumTitle(song.album)
                        .setArtworkUri(if (song.resolvedCoverUrl.isNotEmpty()) Uri.parse(song.resolvedCoverUrl) else null)
                        .build()
                )
                .build()
        }
        // A song id that is not in the queue gives -1, which becomes 0, so the playlist starts at
        // its first item: a queue a, b, c with id x starts at a.
        val targetIndex = queueSnapshot.indexOfFirst { it.songId == currentSongId }.coerceAtLeast(0)

        mediaController?.setMediaItems(mediaItems, targetIndex, (startPositionSeconds * 1000).toLong())
        // setMediaItems alone does not start loading, so prepare and play follow in that order.
        mediaController?.prepare()
        mediaController?.play()
    }

    /** 略過到下一首 */
    fun skipToNext() {
        // The skip is counted before anything else, so the threshold check below already includes
        // this skip.
        consecutiveSkips++
        isManualSkip = true
        // With viewModelScope's immediate main dispatcher, the report coroutine reads the song and
        // position straight away, before the seek below moves away from the skipped song.
        reportPlaybackBehavior()

        // 連跳 3 首，觸發隔離場景提示
        if (consecutiveSkips >= 3 && currentMode.value != null && currentState.value != null) {
            // The prompt and the quarantine record need both a mode and a state; the record lists
            // every song id in the current queue.
            showQuarantinePrompt.value = true
            viewModelScope.launch {
                repository.recordQuarantine(
                    deviceId = playerRepository.getDeviceId(),
                    mode = currentMode.value!!,
                    state = currentState.value!!,
                    songIds = _queue.value.map { it.songId }
                )
            }
        }

        val ctrl = mediaController
        // If there is a next item the controller moves there directly; otherwise the queue is
        // extended from recommendations first.
        if (ctrl != null && ctrl.hasNextMediaItem()) {
            ctrl.seekToNext()
            syncStateWithController(ctrl)
        } else {
            // 佇列用盡，透過推薦 API 補充後重新同步
            viewModelScope.launch {
                val song = _currentSong.value
                val currentQueueSnap = _queue.value
                val currentQueueSongIds = currentQueueSnap.map { it.songId }.toSet()
                
                // Without a current song there is no seed song for the recommendation request.
                if (song == null) return@launch
                val songId = song.songId
                val recommendations = repository.getRecommendations(
                    songId = songId,
                    mode = currentMode.value,
                    state = currentState.value,
                    consecutiveSkips = consecutiveSkips,
                    excludeIds = currentQueueSongIds.toList()
                )
                // Songs already queued are dropped again even though they were sent as excludeIds,
                // so no duplicate enters the queue.
                val filtered = recommendations.filter { it.songId !in currentQueueSongIds }
                if (filtered.isNotEmpty()) {
                    // New songs are appended to both the queue and the controller's item list in
                    // the same order, keeping their indices aligned.
                    _queue.value = currentQueueSnap + filtered
                    // 將新歌加入播放器後立即跳轉
                    val token = com.mideza.app.data.api.ApiClient.getToken()
                    val newItems = filtered.map { s ->
                        val url = if (token != null) "${com.mideza.app.data.api.ApiClient.BASE_URL}stream/${s.songId}?token=$token" else "${com.mideza.app.data.api.ApiClient.BASE_URL}stream/${s.songId}"
                        MediaItem.Builder()
                            .setMediaId(s.songId)
                            .setUri(url)
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle(s.title)
                                    .setArtist(s.artist)
                                    .setAlbumTitle(s.album)
                                    .setArtworkUri(if (s.resolvedCoverUrl.isNotEmpty()) android.net.Uri.parse(s.resolvedCoverUrl) else null)
                                    .build()
                            )
                            .build()
                    }
                    mediaController?.addMediaItems(newItems)
                    // After appending, the next item is the first recommended song.
                    mediaController?.seekToNext()
                    
                    // If the controller has gone away during the request, the state sync is
                    // skipped.
                    syncStateWithController(mediaController ?: return@launch)
                }
            }
        }
    }

    /** 略過到上一首 */
    fun skipToPrevious() {
        // seekToPrevious in Media3 may restart the current item instead of moving back when
        // playback is past the start; with no previous item nothing happens, not even a restart.
        val ctrl = mediaController
        if (ctrl != null && ctrl.hasPreviousMediaItem()) {
            ctrl.seekToPrevious()
            syncStateWithController(ctrl)
        }
    }

    /** 切換播放/暫停 */
    fun togglePlayPause() {
        // Decides from the cached flag rather than the controller, so it follows whatever the last
        // poll or sync recorded.
        if (_isPlaying.value) {
            mediaController?.pause()
        } else {
            mediaController?.play()
        }
    }

    /** 跳轉進度 */
    fun seekTo(positionSeconds: Float) {
        // Seconds are turned into milliseconds for the controller; without a controller the call
        // does nothing.
        mediaController?.seekTo((positionSeconds * 1000).toLong())
    }

    /**
     * Lets callers check whether playback commands will reach the service.
     */
    fun hasController(): Boolean = mediaController != null

    /** 暫停；控制器未就緒時回傳 null */
    fun pause(): Unit? = mediaController?.pause()

    /** 繼續播放；控制器未就緒時回傳 null */
    fun resume(): Unit? = mediaController?.play()

    /**
     * 從外層點擊歌曲時，將「整個區塊的歌曲」設為實體播放佇列
     */
    fun playFromSection(songs: List<Song>, startSong: Song, startPositionSeconds: Float = 0f) {
        // Pauses the old track at once when the start song differs, so it does not keep playing
        // while the queue is rebuilt.
        val isSwitchingTrack = _currentSong.value?.songId != startSong.songId
        if (isSwitchingTrack) {
            mediaController?.pause()
        }

        // 1. 更新內部佇列狀態
        _queue.value = songs
        
        // 2. 透過 playSong 觸發同步（它內部會自動判斷是否需要 setMediaItems）
        // 如果 mediaController 還沒好，playSong 會存入 pendingPlayTask
        playSong(startSong, startPositionSeconds, forceRecommend = false)
    }

    /**
     * An empty result keeps the modes already loaded instead of clearing them.
     */
    fun loadAvailableModes() {
        viewModelScope.launch {
            val modes = repository.getContextModes()
            if (modes.isNotEmpty()) {
                availableModes.value = modes
            }
        }
    }

    /**
     * 清空播放器佇列並發送即時空狀態上報至後端，準備切換模式到新佇列
     */
    fun stopAndClearPlayer(reason: String = "🧹 播放清單已清除") {
        // Stops and empties the controller first, then resets every mirrored flow to the idle
        // state.
        mediaController?.stop()
        mediaController?.clearMediaItems()
        _currentSong.value = null
        _queue.value = emptyList()
        _isPlaying.value = false
        _playbackPosition.value = 0f

        // 清除快取記錄，防止 App 關閉後 restore 自動重播
        userPreferences.clearLastPlayback()

        // 顯示清除反饋
        _modeNoticeMessage.value = reason

        // The report takes the mode and state as they are now; switchContextMode calls this before
        // it changes them, so the old mode is reported.
        viewModelScope.launch {
            // 上傳空佇列狀態
            playerRepository.reportStoppedState(currentMode.value, currentState.value)
        }
    }

    /**
     * 切換場景/狀態
     * @param mode 場景 key
     * @param state 狀態 key
     * @param stateName 選項名稱（若無則自動從 availableModes 查詢）
     * @param onHomepageLoaded 歌單載入完成後的回呼
     */
    fun switchContextMode(
        mode: String?,
        state: String?,
        stateName: String? = null,
        onHomepageLoaded: ((List<Song>) -> Unit)? = null,
    ) {
        // 1. 立即顯示場景回饋
        val resolvedName = stateName ?: run {
            // Builds the label as "mode name · state name"; a mode "A" whose state key "s1" is not
            // found gives "A · s1", an unknown mode gives " · s1", and a missing mode or state
            // gives the default exploration label.
            if (mode != null && state != null) {
                // 嘗試從 availableModes 查詢名稱
                val modeData = availableModes.value.find { it.mode == mode }
                val stateOpt = modeData?.states?.find { it.state == state }
                "${modeData?.name ?: ""} · ${stateOpt?.name ?: state}"
            } else {
                "一般探索模式"
            }
        }
        // The first notice is overwritten by stopAndClearPlayer's message and then by the loading
        // message, so the toast is what surely shows it.
        _modeNoticeMessage.value = "已切換至【$resolvedName】"

        android.widget.Toast.makeText(getApplication(), "已切換至【$resolvedName】", android.widget.Toast.LENGTH_SHORT).show()

        // 2. 清空現有播放狀態與重播記錄
        stopAndClearPlayer("🧹 播放清單已清除")

        // 3. 更新 UI 狀態顯示於 Mini Player
        currentMode.value = mode
        // The new mode, state and label are both published and saved, so the next launch restores
        // them.
        currentState.value = state
        currentStateName.value = resolvedName
        userPreferences.lastMode = mode
        userPreferences.lastState = state
        userPreferences.lastStateName = resolvedName

        // 4. 取得新模式對應的推薦清單並載入
        _isModeSwitching.value = true
        // While the request runs, isModeSwitching shows the waiting animation and this message
        // shows progress.
        _modeNoticeMessage.value = "⏳ 正在載入【$resolvedName】播放清單..."

        viewModelScope.launch {
            try {
                // A null homepage result is treated below like an empty playlist.
                val homepageData = repository.getHomepage(mode, state)

                _isModeSwitching.value = false

                // With a full mode and state only the first personal playlist is used; otherwise
                // the first personal playlist is tried, then the first fixed one.
                val songs = if (mode != null && state != null) {
                    homepageData?.personalPlaylists?.firstOrNull()?.songs ?: emptyList()
                } else {
                    homepageData?.personalPlaylists?.firstOrNull()?.songs
                        ?: homepageData?.fixedPlaylists?.firstOrNull()?.songs
                        ?: emptyList()
                }

                // 回呼歌單結果
                onHomepageLoaded?.invoke(songs)

                // An empty playlist leaves the player stopped and only shows a hint; a non-empty
                // one plays from its first song.
                if (songs.isNotEmpty()) {
                    // 播放載入的歌單
                    playFromSection(songs, songs.first())
                    _modeNoticeMessage.value = "🎵 正在播放【$resolvedName】專屬歌單"

                    android.widget.Toast.makeText(getApplication(), "🎵 正在播放【$resolvedName】專屬歌單", android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    // 找不到歌單：僅顯示提示
                    _modeNoticeMessage.value = "未在播放 · 請從列表挑選歌曲"
                }

                // 開始時段疲勞計時器
                if (mode != null && state != null) {
                    // The fatigue minutes come from the chosen state in availableModes; a missing
                    // state or a non-positive value starts no timer.
                    val modeData = availableModes.value.find { it.mode == mode }
                    val stateData = modeData?.states?.find { it.state == state }
                    startFatigueTimer(stateData?.fatigueMinutes)
                } else {
                    // Without a full mode and state, any earlier fatigue timer is stopped.
                    fatigueTimerJob?.cancel()
                }
            } catch (e: Exception) {
                // On failure the waiting flag is cleared and only a message remains; the player
                // stays cleared.
                _isModeSwitching.value = false
                _modeNoticeMessage.value = "歌單載入失敗"
            }
        }
    }

    /**
     * 直接播放「世界探索電台」。
     */
    fun startWorldDiscoveryRadio() {
        // Follows the same steps as switchContextMode with fixed keys, but neither starts nor
        // cancels the fatigue timer.
        _modeNoticeMessage.value = "🌍 已切換至 世界探索電台"
        android.widget.Toast.makeText(getApplication(), "🌍 已切換至 世界探索電台", android.widget.Toast.LENGTH_SHORT).show()

        // 1. 先清空現有播放狀態與重播記錄
        stopAndClearPlayer("🧹 播放清單已清除")

        // 2. 更新模式與狀態顯示
        currentMode.value = "world_radio"
        currentState.value = "discovery"
        currentStateName.value = "世界探索電台"
        userPreferences.lastMode = "world_radio"
        userPreferences.lastState = "discovery"
        userPreferences.lastStateName = "世界探索電台"

        // 3. 取得世界電台歌單並立即播放
        _isModeSwitching.value = true
        _modeNoticeMessage.value = "⏳ 正在載入【世界探索電台】播放清單..."

        viewModelScope.launch {
            try {
                // Asks for at most 20 songs and plays from the first one.
                val songs = repository.getWorldDiscoveryRadio(limit = 20)
                _isModeSwitching.value = false
                if (songs.isNotEmpty()) {
                    playFromSection(songs, songs.first())
                    _modeNoticeMessage.value = "🌍 正在播放世界各國探索好歌"
                    android.widget.Toast.makeText(getApplication(), "🌍 已載入 ${songs.size} 首各國探索好歌！", android.widget.Toast.LENGTH_SHORT).show()
                } else {
                    _modeNoticeMessage.value = "未找到可探索的歌曲"
                }
            } catch (e: Exception) {
                _isModeSwitching.value = false
                _modeNoticeMessage.value = "世界電台載入失敗"
            }
        }
    }

    /**
     * 歌手電台引擎：根據當前歌曲的第一位歌手名稱，載入並直接開啟專屬的歌手電台播放池。
     */
    fun startArtistRadio(song: Song) {
        // 清理歌手名稱中的合作關鍵字或分隔符，只取第一位歌手
        val cleanArtist = song.artist
            .split(Regex("(?i)(?:\\b(?:feat|ft)\\b\\.?|&|,|/)"))
            .firstOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() } ?: song.artist

        // The artist text is cut at "feat", "ft" (any case, with an optional dot), "&", "," or "/"
        // and only the first part is kept: "A feat. B" gives "A", and "ft. X" leaves a blank first
        // part, so the full artist string is used.
        _modeNoticeMessage.value = "🎙️ 已啟動《$cleanArtist》歌手電台"

        android.widget.Toast.makeText(getApplication(), "🎙️ 正在為您生成《$cleanArtist》歌手電台...", android.widget.Toast.LENGTH_SHORT).show()

        // 先立即播放這首歌
        playSong(song, forceRecommend = false)

        // The chosen song was already started just above, so the radio list is fetched while it
        // plays.
        viewModelScope.launch {
            try {
                val radioSongs = repository.getArtistRadio(cleanArtist, song.songId, limit = 25)
                // The seed song is removed from the result so it appears only once, at the head of
                // the new queue.
                val filtered = radioSongs.filter { it.songId != song.songId }
                if (filtered.isNotEmpty()) {
                    _queue.value = listOf(song) + filtered
                    // No position is passed, so the rebuilt playlist starts the seed song again
                    // from 0.
                    syncQueueToPlayer(song.songId)
                    // The count includes the seed song, so 24 radio songs give 25.
                    android.widget.Toast.makeText(getApplication(), "🎙️ 《$cleanArtist》歌手電台已載入 ${filtered.size + 1} 首歌曲！", android.widget.Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                android.util.Log.e("PlayerViewModel", "startArtistRadio error: ${e.message}")
            }
        }
    }

    /**
     * Cancels any running timer first; null or non-positive minutes leave no timer running.
     */
    private fun startFatigueTimer(minutes: Int?) {
        fatigueTimerJob?.cancel()
        if (minutes != null && minutes > 0) {
            fatigueTimerJob = viewModelScope.launch {
                // Each call cancels the previous timer.
                fatigueTimerPrompt(minutes)
            }
        }
    }

    /** 疲勞提示：選擇新狀態並切換歌單 */
    fun selectFatigueOption(option: FatigueOption) {
        // Hides the prompt, then switches to the option's state within the current mode, using the
        // option label as the display name.
        fatiguePrompt.value = null
        switchContextMode(currentMode.value, option.state, option.label)
    }

    /** 疲勞提示：關閉 */
    fun dismissFatiguePrompt() {
        fatiguePrompt.value = null
    }

    /** 隔離提示：接受換模式，生成新歌單 */
    fun handleQuarantineNewQueue() {
        // Resets the skip count before the network calls, so the prompt is not raised again right
        // away.
        showQuarantinePrompt.value = false
        consecutiveSkips = 0
        viewModelScope.launch {
            val mode = currentMode.value
            val state = currentState.value
            val deviceId = playerRepository.getDeviceId()
            // Without both a mode and a state there is nothing to resolve, and nothing is
            // reloaded.
            if (mode == null || state == null) return@launch

            repository.resolveQuarantine(deviceId, mode, state, "new_queue")

            // 重新生成歌單
            val homepageData = repository.getHomepage(mode, state)
            // Reloads the same mode and state from the server and plays the first personal
            // playlist; an empty result leaves playback as it is.
            val newSongs = homepageData?.personalPlaylists?.firstOrNull()?.songs ?: emptyList()
            if (newSongs.isNotEmpty()) {
                playFromSection(newSongs, newSongs.first())
            }
        }
    }

    /** 隔離提示：開始換模式 */
    fun handleQuarantineSwitchMode() {
        // Only hides the prompt and resets the counter; the server is not told, unlike the other
        // two choices.
        showQuarantinePrompt.value = false
        consecutiveSkips = 0
    }

    /** 隔離提示：忽略，繼續播放 */
    fun handleQuarantineDismiss() {
        showQuarantinePrompt.value = false
        consecutiveSkips = 0
        viewModelScope.launch {
            val mode = currentMode.value
            val state = currentState.value
            val deviceId = playerRepository.getDeviceId()
            if (mode != null && state != null) {
                // The dismissal is recorded only when a mode and a state are both set.
                repository.resolveQuarantine(deviceId, mode, state, "dismiss")
            }
        }
    }

    /** 從播放佇列移除歌曲（若為當前歌曲則先切到下一首） */
    fun removeFromQueue(song: Song) {
        // The position in _queue is also used as the controller's item index, so both lists must
        // be in the same order.
        val controllerIndex = _queue.value.indexOfFirst { it.songId == song.songId }
        // A song that is not in the queue leaves both lists untouched.
        if (controllerIndex == -1) return

        val currentPlayingSong = _currentSong.value
        // Removing the playing song first moves to the next item; if there is none, playback stops
        // and no song is current.
        if (currentPlayingSong?.songId == song.songId) {
            val ctrl = mediaController
            if (ctrl != null && ctrl.hasNextMediaItem()) {
                ctrl.seekToNext()
                syncStateWithController(ctrl)
            } else {
                ctrl?.stop()
                _currentSong.value = null
            }
        }

        // The queue is filtered by id, and the controller loses the item at the index found above.
        _queue.value = _queue.value.filter { it.songId != song.songId }
        mediaController?.removeMediaItem(controllerIndex)
    }

    /** 清空播放清單中的其他歌曲 */
    fun clearQueue() {
        val currentPlayingSong = _currentSong.value
        // With a song playing, only that song is kept in both the queue and the controller.
        if (currentPlayingSong != null) {
            _queue.value = listOf(currentPlayingSong)
            val count = mediaController?.mediaItemCount ?: 0
            val currentIndex = mediaController?.currentMediaItemIndex ?: -1
            // Items are removed from the highest index down so the lower indices stay valid: with
            // 5 items and the current one at 2, indices 4, 3, 1 and 0 are removed.
            for (i in (count - 1) downTo 0) {
                if (i != currentIndex) {
                    mediaController?.removeMediaItem(i)
                }
            }
        } else {
            // With nothing playing, both lists are emptied.
            _queue.value = emptyList()
            mediaController?.clearMediaItems()
        }
    }

    /** 切換喜歡狀態，並依 API 回應分流顯示重複或偏好提示 */
    fun likeSong(song: Song) {
        // A like breaks a run of skips, so the quarantine count starts over.
        consecutiveSkips = 0

        viewModelScope.launch {
            // Whether to unlike or like is decided from the cached liked ids, not from a fresh
            // server check.
            if (repository.likedSongIds.value.contains(song.songId)) {
                // 取消收藏
                repository.unlikeSong(song.songId, currentMode.value, currentState.value)
            } else {
                // 新增收藏
                val result = repository.likeSong(
                    songId = song.songId,
                    mode = currentMode.value,
                    state = currentState.value
                )
                // A null result shows nothing; a duplicate warning needs the status, a target song
                // and a non-empty duplicate list, otherwise a preference prompt is shown if
                // present.
                result?.let { response ->
                    // 情境分流攔截
                    if (response.status == "duplicate_warning" && response.targetSong != null && !response.duplicates.isNullOrEmpty()) {
                        triggerDuplicateWarning(response.targetSong, response.duplicates)
                    } else if (response.preferencePrompt != null) {
                        triggerPreferencePrompt(response.preferencePrompt)
                    }
                    // 其他狀態不需要攔截
                }
            }
        }
    }

    /** 封殺反饋：上報後從佇列移除，若為當前歌曲則自動播下一首 */
    fun dislikeSong(song: Song) {
        // The dislike is sent first; the queue and controller are changed only after the server
        // answers.
        viewModelScope.launch {
            val response = repository.dislikeSong(
                songId = song.songId,
                mode = currentMode.value,
                state = currentState.value
            )

            // 後端回報已封殺
            if (response == "blacklisted") {
                // The text comes from a string resource, so it follows the app's language.
                _blacklistedMessage.value = getApplication<Application>().getString(R.string.player_blacklisted)
            }

            // 取得目前播放狀態（必須在刪除前抓取）
            val currentPlayingSong = _currentSong.value
            val isCurrentSong = (currentPlayingSong?.songId == song.songId)
            // Read before any removal, because removing the current song changes what the
            // controller has next.
            val hasNext = mediaController?.hasNextMediaItem() == true

            if (isCurrentSong) {
                // Disliking the playing song counts as a skip and is reported like one, while it
                // is still the current song.
                consecutiveSkips++
                isManualSkip = true
                reportPlaybackBehavior()
                if (hasNext) {
                    // Moving first makes the next song current, so the removal below takes the
                    // disliked song out without stopping playback.
                    mediaController?.seekToNext()
                    mediaController?.let { c -> syncStateWithController(c) }
                    removeFromQueue(song)
                } else {
                    val currentQueue = _queue.value
                    val currentQueueSongIds = currentQueue.map { it.songId }.toSet()
                    
                    // With no next item, recommendations seeded by the disliked song extend the
                    // queue before moving on.
                    val recommendations = repository.getRecommendations(
                        songId = song.songId,
                        mode = currentMode.value,
                        state = currentState.value,
                        consecutiveSkips = consecutiveSkips,
                        excludeIds = currentQueueSongIds.toList()
                    )
                    val filtered = recommendations.filter { it.songId !in currentQueueSongIds }

                    if (filtered.isNotEmpty()) {
                        _queue.value = currentQueue + filtered
                        val token = com.mideza.app.data.api.ApiClient.getToken()
                        val newItems = filtered.map { s ->
                            val url = if (token != null) "${com.mideza.app.data.api.ApiClient.BASE_URL}stream/${s.songId}?token=$token" else "${com.mideza.app.data.api.ApiClient.BASE_URL}stream/${s.songId}"
                            MediaItem.Builder()
                                .setMediaId(s.songId)
                                .setUri(url)
                                .setMediaMetadata(
                                    MediaMetadata.Builder()
                                        .setTitle(s.title)
                                        .setArtist(s.artist)
                                        .setAlbumTitle(s.album)
                                        .setArtworkUri(if (s.resolvedCoverUrl.isNotEmpty()) android.net.Uri.parse(s.resolvedCoverUrl) else null)
                                        .build()
                                )
                                .build()
                        }
                        mediaController?.addMediaItems(newItems)
                        mediaController?.seekToNext()
                        mediaController?.let { c -> syncStateWithController(c) }
                    }
                    // If no recommendations came back, the disliked song is still current with
                    // nothing after it, so removeFromQueue stops playback and clears the current
                    // song.
                    removeFromQueue(song)
                }
            } else {
                // A disliked song that is not playing is simply removed from both lists.
                removeFromQueue(song)
            }
        }
    }

    fun clearBlacklistedMessage() {
        _blacklistedMessage.value = null
    }

    fun clearStreamErrorMessage() {
        _streamErrorMessage.value = null
    }

    // ========== 分享與歸屬功能 ==========

    /** 關閉分享對話框 */
    fun dismissShareDialog() {
        shareDialogData.value = null
    }

    /** 關閉待收藏歌曲彈窗 */
    fun dismissPendingShareSong() {
        pendingShareSong.value = null
    }

    /** 處理收到的分享碼 */
    fun handleShareCode(shareCode: String) {
        viewModelScope.launch {
            try {
                // A share code that resolves to nothing, or to no song id, ends the call with no
                // message.
                val shareInfo = repository.getShareInfo(shareCode) ?: return@launch
                val songId = shareInfo.songId
                if (songId.isNullOrEmpty()) return@launch

                // 嘗試取得既有歌曲資料
                val localSong = repository.getSongById(songId)
                // A song already known to the repository is preferred; otherwise one is built from
                // the share info, with the duration cut to whole seconds (215.7 gives 215).
                val song = localSong ?: Song(
                    songId = songId,
                    title = shareInfo.title ?: "分享歌曲",
                    artist = shareInfo.artist ?: "Mideza",
                    album = shareInfo.album,
                    coverUrl = shareInfo.thumbnailUrl,
                    durationSeconds = (shareInfo.duration ?: 0f).toInt()
                )
                pendingShareSong.value = song
            } catch (e: Exception) {
                // Errors are only printed, so the user sees no feedback when a share code cannot
                // be resolved.
                e.printStackTrace()
            }
        }
    }

    /** 分享歌曲並顯示分享對話框 */
    fun shareSong(context: Context, song: Song) {
        viewModelScope.launch {
            try {
                // Errors from creating the link are shown as a short toast in the passed context.
                createShareLink(context, song)
            } catch (e: Exception) {
                Toast.makeText(context, "分享失敗", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ========== 歌詞相關 ==========
    
    fun setAppInForeground(foreground: Boolean) {
        // Restarting right after the change makes the new interval take effect now instead of
        // after a sleep that may last 5 seconds.
        isAppInForeground = foreground
        // 重新觸發，視前後景狀態決定頻率
        startPositionTracking()
    }

    fun setLyricsActive(active: Boolean) {
        _isLyricsActive.value = active
        // Opening the panel updates the highlight once immediately, without waiting for the first
        // 120 ms pass.
        if (active) {
            // 立刻更新一次以獲取即時歌詞
            mediaController?.let { updateLyricIndex(it.currentPosition) }
        }
        // Restarted so the loop switches to or from the 120 ms interval straight away.
        startPositionTracking() // 觸發頻率更新
    }

    fun loadLyrics(songId: String, forceRefresh: Boolean = false) {
        viewModelScope.launch {
            // Shows Loading first; an empty result becomes Empty and any exception becomes Error
            // with its message.
            _lyrics.value = LyricsUiState.Loading
            try {
                val lines = lyricsRepository.getLyrics(songId, forceRefresh)
                if (lines.isEmpty()) {
                    _lyrics.value = LyricsUiState.Empty
                } else {
                    _lyrics.value = LyricsUiState.Success(lines)
                }
            } catch (e: Exception) {
                _lyrics.value = LyricsUiState.Error(e.message ?: "Unknown error")
            }
            // The highlight is reset after every outcome, and the position loop picks the right
            // line again on its next pass.
            _currentLyricIndex.value = -1
        }
    }

    fun rematchLyrics(songId: String) {
        viewModelScope.launch {
            _lyrics.value = LyricsUiState.Loading
            try {
                // Uses the repository's rematch call, then publishes the result the same way
                // loadLyrics does.
                val lines = lyricsRepository.rematchLyrics(songId)
                if (lines.isEmpty()) {
                    _lyrics.value = LyricsUiState.Empty
                } else {
                    _lyrics.value = LyricsUiState.Success(lines)
                }
            } catch (e: Exception) {
                _lyrics.value = LyricsUiState.Error(e.message ?: "Unknown error")
            }
            _currentLyricIndex.value = -1
        }
    }

    /** 將原始歌詞的所有時間標籤平移 offsetMs 後存回伺服器 */
    fun saveLyricsOffset(songId: String, offsetMs: Long, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val rawLyrics = lyricsRepository.getRawLyrics(songId)
                // Without raw lyrics there are no time tags to shift, so the callback reports
                // failure without saving.
                if (rawLyrics.isEmpty()) {
                    onResult(false, "暫無原始歌詞")
                    return@launch
                }
                // Matches tags with exactly two digits each for minutes and seconds and a 2- or
                // 3-digit fraction; tags without a fraction, or with other digit counts, are left
                // unchanged.
                val timeTag = Regex("\\[(\\d{2}):(\\d{2})\\.(\\d{2,3})\\]")
                val shiftedLines = rawLyrics.lines().map { line ->
                    timeTag.replace(line) { match ->
                        val minutes = match.groupValues[1].toLong()
                        val seconds = match.groupValues[2].toLong()
                        val fraction = match.groupValues[3]
                        // 兩位數為百分之一秒，三位數為毫秒
                        val fractionMs = if (fraction.length == 2) fraction.toLong() * 10 else fraction.toLong()
                        // Example: [01:02.50] with an offset of -1200 gives 60000 + 2000 + 500 -
                        // 1200 = 61300 ms; a result below 0 becomes 0.
                        val totalMs = (minutes * 60000 + seconds * 1000 + fractionMs + offsetMs).coerceAtLeast(0L)
                        val remainder = totalMs % 60000
                        // Always writes hundredths: 61300 becomes [01:01.30], and a millisecond
                        // tag such as [00:01.234] with no offset becomes [00:01.23]. Past 99
                        // minutes, %02d prints all the digits.
                        String.format(Locale.US, "[%02d:%02d.%02d]", totalMs / 60000, remainder / 1000, remainder % 1000 / 10)
                    }
                }
                val newLyrics = shiftedLines.joinToString("\n")
                // The whole shifted text replaces the stored lyrics; only a status of "ok" counts
                // as saved.
                val response = lyricsRepository.editLyrics(songId, newLyrics)
                if (response.status == "ok") {
                    // Loads again with forceRefresh so the shifted timing is shown, and reports
                    // the editor value to the caller.
                    loadLyrics(songId, true)
                    onResult(true, response.editor)
                } else {
                    onResult(false, response.message ?: "儲存失敗")
                }
            } catch (e: Exception) {
                onResult(false, e.message ?: "連線失敗")
            }
        }
    }

    // ========== 狀態同步 ==========

    /** 從 MediaController 完整同步狀態 */
    internal fun syncStateWithController(ctrl: MediaController) {
        // Every read is inside one try, so an exception is only logged and any fields already
        // written keep their new values.
        try {
            val currentItem = ctrl.currentMediaItem
            
            // 必要時才更新歌曲資料
            if (currentItem != null) {
                // An unknown duration is stored as 0, and 215900 ms becomes 215 seconds.
                val currentDurationMs = ctrl.duration
                val durationFromController = if (currentDurationMs <= 0) 0L else currentDurationMs
                val durationSeconds = (durationFromController / 1000).toInt()
                
                // 如果 Queue 是空的，並且 Controller 有項目，透過 Metadata 建立 Queue
                if (_queue.value.isEmpty() && ctrl.mediaItemCount > 0) {
                    // When the queue is empty but the controller has items, for example after
                    // reconnecting to a running service, the queue is rebuilt from the item
                    // metadata; only the current item gets a known duration.
                    val tempQueue = mutableListOf<Song>()
                    for (i in 0 until ctrl.mediaItemCount) {
                        // An item that cannot be read is skipped, so the rebuilt queue can be
                        // shorter than the controller's list.
                        val item = try { ctrl.getMediaItemAt(i) } catch(e: Exception) { null } ?: continue
                        val md = item.mediaMetadata
                        val itemDurationSeconds = if (i == ctrl.currentMediaItemIndex) durationSeconds else 0
                        tempQueue.add(
                            Song(
                                songId = item.mediaId,
                                title = md.title?.toString() ?: "Unknown",
                                artist = md.artist?.toString() ?: "Unknown",
                                album = md.albumTitle?.toString(),
                                coverUrl = md.artworkUri?.toString(),
                                durationSeconds = itemDurationSeconds
                            )
                        )
                    }
                    _queue.value = tempQueue
                }

                // Prefers the queue's own song object, which has more fields than the controller
                // metadata holds.
                val queueSong = _queue.value.find { it.songId == currentItem.mediaId }
                if (queueSong != null) {
                    // Only a queue song with no duration takes the controller's value; a known
                    // duration is never overwritten.
                    val resolvedSong = if (queueSong.durationSeconds <= 0 && durationSeconds > 0) {
                        queueSong.copy(durationSeconds = durationSeconds)
                    } else {
                        queueSong
                    }

                    // 如果發現差異，主動更新 _queue
                    if (resolvedSong !== queueSong) {
                         // The identity check above is true only when copy made a new object, so
                         // the queue is rewritten only when the duration was actually filled in.
                         _queue.value = _queue.value.map { if (it.songId == currentItem.mediaId) resolvedSong else it }
                    }

                    _currentSong.value = resolvedSong
                    viewModelScope.launch {
                        // Asks the repository about this song's like status each time the current
                        // song is synced.
                        repository.isSongLiked(queueSong.songId)
                    }
                } else {
                    // A current item that is not in the queue becomes the current song from its
                    // metadata alone and is not added to the queue.
                    val md = currentItem.mediaMetadata
                    _currentSong.value = Song(
                        songId = currentItem.mediaId,
                        title = md.title?.toString() ?: "Unknown",
                        artist = md.artist?.toString() ?: "Unknown",
                        album = md.albumTitle?.toString(),
                        coverUrl = md.artworkUri?.toString(),
                        durationSeconds = durationSeconds
                    )
                }
            }
            
            // The playback flags are copied even when there is no current item, so a stopped
            // controller still shows as not playing.
            _isPlaying.value = ctrl.isPlaying
            val pos = ctrl.currentPosition
            _playbackPosition.value = (if (pos < 0) 0L else pos) / 1000f
            _repeatMode.value = ctrl.repeatMode
            _shuffleModeEnabled.value = ctrl.shuffleModeEnabled
        } catch (e: Exception) {
            android.util.Log.e("PlayerVM", "syncState error: ${e.message}")
        }
    }

    /** 切換重複模式 (OFF -> LOOP ALL -> LOOP ONE -> OFF) */
    fun toggleRepeatMode() {
        // Only the controller is changed; within this class _repeatMode is refreshed by
        // syncStateWithController.
        val ctrl = mediaController ?: return
        val currentRepeat = ctrl.repeatMode
        // Cycles OFF, ALL, ONE and back to OFF; any other value goes to OFF.
        ctrl.repeatMode = when (currentRepeat) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            Player.REPEAT_MODE_ONE -> Player.REPEAT_MODE_OFF
            else -> Player.REPEAT_MODE_OFF
        }
    }

    /** 切換隨機播放模式 */
    fun toggleShuffleMode() {
        // Flips the controller's shuffle flag; _shuffleModeEnabled follows on the next sync.
        val ctrl = mediaController ?: return
        ctrl.shuffleModeEnabled = !ctrl.shuffleModeEnabled
    }

    /** 合併切換複合播放模式 (迴圈/隨機)
     * OFF -> LOOP ALL -> LOOP ONE -> SHUFFLE ON -> OFF ...
     */
    fun cyclePlaybackMode() {
        val ctrl = mediaController ?: return
        val isShuffle = ctrl.shuffleModeEnabled
        val currentRepeat = ctrl.repeatMode

        // The actual cycle is OFF, repeat all, repeat one, repeat all with shuffle, then OFF; any
        // state with shuffle on, or any other mix, returns to OFF.
        if (!isShuffle && currentRepeat == Player.REPEAT_MODE_OFF) {
            ctrl.repeatMode = Player.REPEAT_MODE_ALL
            ctrl.shuffleModeEnabled = false
        } else if (!isShuffle && currentRepeat == Player.REPEAT_MODE_ALL) {
            ctrl.repeatMode = Player.REPEAT_MODE_ONE
            ctrl.shuffleModeEnabled = false
        } else if (!isShuffle && currentRepeat == Player.REPEAT_MODE_ONE) {
            ctrl.repeatMode = Player.REPEAT_MODE_ALL
            ctrl.shuffleModeEnabled = true
        } else {
            ctrl.repeatMode = Player.REPEAT_MODE_OFF
            ctrl.shuffleModeEnabled = false
        }
    }

    /** 上傳播放行為 (跳過或封殺時觸發) */
    internal fun reportPlaybackBehavior() {
        // With the immediate main dispatcher, the song and position are read right away, before
        // the caller goes on to change tracks.
        viewModelScope.launch {
            val song = _currentSong.value ?: return@launch
            val pos = getCurrentPosition()
            val duration = song.durationSeconds
            // Progress is the share of the song played, e.g. 45 s of 180 s gives 0.25; it is held
            // between 0 and 1, and an unknown duration sends 0.
            val progress = if (duration > 0) (pos / duration).coerceIn(0f, 1f) else 0f
            repository.reportPlayback(
                song.songId,
                progress,
                isManualSkip = isManualSkip,
                mode = currentMode.value,
                state = currentState.value
            )
        }
    }

    /** 開始定時同步播放狀態給後端 */
    internal fun startStateReporting() {
        // Called again after each new play or handoff, which restarts the 5-second cycle from that
        // moment.
        stateReportJob?.cancel()
        stateReportJob = viewModelScope.launch {
            while (true) {
                // Without a current song a pass only waits, so nothing is reported or saved while
                // the player is cleared.
                currentSong.value?.let { song ->
                    val pos = getCurrentPosition()
                    val mode = currentMode.value
                    val state = currentState.value
                    // At most the first 60 queue songs are sent, each as a map with a missing
                    // cover sent as an empty string; the full queue is still saved locally.
                    val queue = _queue.value.take(60).map { s ->
                        mapOf("song_id" to s.songId, "title" to s.title, "artist" to s.artist, "thumbnail_url" to (s.coverUrl ?: ""))
                    }
                    playerRepository.reportState(
                        songId = song.songId,
                        positionSeconds = pos,
                        queue = queue,
                        title = song.title,
                        artist = song.artist,
                        mode = mode,
                        state = state
                    )
                    // 同步存入本機偏好設定
                    userPreferences.saveLastPlayback(song.songId, pos, mode, state)
                    // 同步 queue 到 UserPreferences
                    userPreferences.saveQueue(_queue.value)
                }
                delay(5000)
            }
        }
    }

    override fun onCleared() {
        // viewModelScope is also cancelled when the view model is cleared, which stops every other
        // coroutine started here, the fatigue timer included.
        stateReportJob?.cancel()
        positionTrackingJob?.cancel()
        // releaseFuture cancels a pending connection or releases the connected controller.
        MediaController.releaseFuture(controllerFuture)
        super.onCleared()
    }

    /** 取得當前播放位置（秒） */
    fun getCurrentPosition(): Float {
        // Returns 0f without a controller; otherwise milliseconds become seconds, so 90500 gives
        // 90.5f.
        val ctrl = mediaController ?: return 0f
        return (ctrl.currentPosition) / 1000f
    }

    /**
     * 當播放項目有變或隊列更新時，檢查是否需要背景預載下一組歌曲
     */
    internal fun checkAndPreload() {
        // Compares the controller's current index with the _queue size, so both must describe the
        // same list.
        val ctrl = mediaController ?: return
        val currentIndex = ctrl.currentMediaItemIndex
        // Remaining counts the current song too: a queue of 10 at index 8 leaves 2 and triggers
        // loading, and an index below 0 counts as 0 remaining.
        val queueSize = _queue.value.size

        // 如果剩餘 2 首歌曲或更少，就背景載入
        val remaining = if (currentIndex >= 0) queueSize - currentIndex else 0
        // Without a current song there is no seed for recommendations, so nothing is loaded.
        if (remaining <= 2) {
            val song = currentSong.value ?: return
            val songId = song.songId
            android.util.Log.d("PlayerVM", "checkAndPreload songId: $songId, remainingCount: $remaining")

            viewModelScope.launch {
                val songIdsInQueue = _queue.value.map { it.songId }.toSet()

                // Unlike the skip paths, no skip count is sent with this request.
                val recommendations = repository.getRecommendations(
                    songId = songId,
                    mode = currentMode.value,
                    state = currentState.value,
                    excludeIds = songIdsInQueue.toList()
                )
                android.util.Log.d("PlayerVM", "recommendations: ${recommendations.size} 筆")
                
                // The queue is read again here: another load may have replaced it meanwhile.
                val filtered = recommendations.filter { s -> _queue.value.none { it.songId == s.songId } }
                if (filtered.isNotEmpty()) {
                    // New songs are appended to the queue and then to the controller in the same
                    // order, keeping the indices aligned.
                    _queue.value = _queue.value + filtered

                    // 即時背景塞入 MediaController 之實體佇列
                    val token = com.mideza.app.data.api.ApiClient.getToken()
                    val newItems = filtered.map { s ->
                        val url = if (token != null) "${com.mideza.app.data.api.ApiClient.BASE_URL}stream/${s.songId}?token=$token" else "${com.mideza.app.data.api.ApiClient.BASE_URL}stream/${s.songId}"
                        MediaItem.Builder()
                            .setMediaId(s.songId)
                            .setUri(url)
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle(s.title)
                                    .setArtist(s.artist)
                                    .setAlbumTitle(s.album)
                                    .setArtworkUri(if (s.resolvedCoverUrl.isNotEmpty()) Uri.parse(s.resolvedCoverUrl) else null)
                                    .build()
                            )
                            .build()
                    }
                    mediaController?.addMediaItems(newItems)
                }
            }
        }
    }

    /** 接手外部傳入的播放佇列與位置 */
    fun playHandoff(
        songs: List<Song>,
        startSong: Song,
        startPositionSeconds: Float = 0f,
        mode: String? = null,
        state: String? = null
    ) {
        // Mode and state are replaced, and saved, only when either differs; the displayed state
        // name is left as it was.
        if (mode != currentMode.value || state != currentState.value) {
            currentMode.value = mode
            currentState.value = state
            userPreferences.lastMode = mode
            userPreferences.lastState = state
        }
        // The handed-over queue becomes current and is saved, then fully pushed to the controller
        // starting at the given song and position.
        _queue.value = songs
        _currentSong.value = startSong
        userPreferences.saveQueue(songs)
        syncQueueToPlayer(startSong.songId, startPositionSeconds)
        startStateReporting()
    }

    /** 設置插播下一首 */
    fun insertNext(song: Song) {
        val currentSongObj = _currentSong.value
        // With nothing playing, the song is simply played, and the queue is left to playSong.
        if (currentSongObj == null) {
            playSong(song)
            return
        }
        // Any earlier copy of the song is removed first, so it ends up in the queue only once.
        val currentQueue = _queue.value.filter { it.songId != song.songId }.toMutableList()
        val indexOfCurrent = currentQueue.indexOfFirst { it.songId == currentSongObj.songId }
        // Goes right after the current song, or at the end if the current song is not in the
        // queue: a, b, c, d with b playing and d inserted gives a, b, d, c.
        val insertIndex = if (indexOfCurrent >= 0) indexOfCurrent + 1 else currentQueue.size
        currentQueue.add(insertIndex.coerceAtMost(currentQueue.size), song)
        _queue.value = currentQueue
        userPreferences.saveQueue(currentQueue)
        // The whole queue is rebuilt; the current song goes on from where it is.
        syncQueueToPlayer(currentSongObj.songId, getCurrentPosition())
        
        // The whole controller playlist was rebuilt just before, resuming the current song at the
        // position read from the controller.
        android.widget.Toast.makeText(getApplication(), "已將《${song.title}》設為下一首插播", android.widget.Toast.LENGTH_SHORT).show()
    }
    
    /** 將歌曲加入播放隊列尾端 */
    fun addToQueueEnd(song: Song) {
        val currentSongObj = _currentSong.value
        if (currentSongObj == null) {
            playSong(song)
            return
        }
        // The song is moved to the end if already queued: a, b, c with a added gives b, c, a.
        val currentQueue = _queue.value.filter { it.songId != song.songId }.toMutableList()
        currentQueue.add(song)
        _queue.value = currentQueue
        userPreferences.saveQueue(currentQueue)
        // Rebuilds the whole controller playlist and resumes the current song at its position; the
        // current song stays current even if it was the one moved.
        syncQueueToPlayer(currentSongObj.songId, getCurrentPosition())
        
        android.widget.Toast.makeText(getApplication(), "已將《${song.title}》加入佇列尾端", android.widget.Toast.LENGTH_SHORT).show()
    }

    // ========== 重複收藏與偏好提示 ==========
    
    fun triggerDuplicateWarning(targetSong: com.mideza.app.data.model.TargetSongInfo, duplicates: List<com.mideza.app.data.model.DuplicateSongItem>) {
        // Setting the state is what shows the duplicate dialog; likeSong calls this only when the
        // duplicate list is non-empty.
        duplicateWarningState.value = DuplicateWarningState(targetSong, duplicates)
    }
    
    fun dismissDuplicateWarning() {
        duplicateWarningState.value = null
    }

    fun resolveDuplicateLike(targetSongId: String, replaceSongId: String? = null) {
        // The dialog closes before the forced like is sent, so a failed request shows nothing.
        duplicateWarningState.value = null
        viewModelScope.launch {
            // force skips the duplicate check. replaceSongId, when given, names the song
            // to replace.
            repository.likeSong(targetSongId, currentMode.value, currentState.value, force = true, replaceSongId = replaceSongId)
        }
    }

    fun triggerPreferencePrompt(prompt: com.mideza.app.data.model.PreferencePrompt) {
        // Setting the prompt is what shows it; likeSong calls this when a like response carries a
        // prompt.
        preferencePrompt.value = prompt
    }

    fun confirmPreferencePrompt(prompt: com.mideza.app.data.model.PreferencePrompt) {
        // The prompt closes first, then the prompt's type and key are saved as a preference.
        preferencePrompt.value = null
        viewModelScope.launch {
            repository.addPreference(prompt.type, prompt.key)
        }
    }

    fun dismissPreferencePrompt(prompt: com.mideza.app.data.model.PreferencePrompt) {
        // The prompt closes first, then the dismissal is sent with the prompt's type and key.
        preferencePrompt.value = null
        viewModelScope.launch {
            repository.dismissPreference(prompt.type, prompt.key)
        }
    }

    /** 歌曲播放結束時呼叫：「播完當前歌曲關閉」的睡眠計時在此暫停播放 */
    fun onSongEnded() {
        // The controller is passed as it is, so it can be null before the service connects.
        sleepTimerManager.onTrackEnded(mediaController)
    }

    /** 設定重開後縮圖恢復所需的歌曲狀態 */
    fun setLastRestored(songId: String, positionSeconds: Float) {
        // Both values only change through this call and are published together.
        _lastRestoredSongId.value = songId
        _lastRestoredPositionSeconds.value = positionSeconds
    }
}
