/*
 * Runs one record-then-recognize cycle for the song recognition page and keeps the recognition
 * history list. startListening launches a single coroutine, stored in job, that records a sample,
 * polls the recorder to publish progress and amplitude, then hands the clip to the repository and
 * maps the outcome into state. History is loaded separately and reloaded after a match. reset,
 * also run from onCleared, cancels that coroutine and the recorder together.
 */
package com.mideza.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mideza.app.R
import com.mideza.app.data.model.RecognitionHistoryItem
import com.mideza.app.data.repository.RecognitionRepository
import com.mideza.app.data.repository.RecognizeOutcome
import com.mideza.app.util.AudioClipRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 「歌名识别」页的 [AndroidViewModel]：通过 [AudioClipRecorder] 录一段 ~10 秒样本（见
 * [RECORD_DURATION_MS]），交给 [RecognitionRepository] 识别。整个过程中它推送
 * [RecognitionUiState]：[RecognitionUiState.Listening]（带进度 + 振幅）→
 * [RecognitionUiState.Recognizing] → [RecognitionUiState.Matched]
 * / [RecognitionUiState.NoMatch] / [RecognitionUiState.Error]。同时维护识别历史 [history]。
 */
class RecognitionViewModel(
    application: Application,
    private val repository: RecognitionRepository
) : AndroidViewModel(application) {

    private val appContext = application
    /**
     * Every user-facing message comes from string resources resolved through the application
     * context.
     */
    private fun str(id: Int): String = appContext.getString(id)

    // 录音器：录下的样本原样交给仓库识别。
    private val recorder = AudioClipRecorder(appContext)

    /**
     * Starts at Idle; only this class writes it, and the UI collects the read-only state.
     */
    private val _state = MutableStateFlow<RecognitionUiState>(RecognitionUiState.Idle)
    val state: StateFlow<RecognitionUiState> = _state.asStateFlow()

    /** 识别历史，来自 [RecognitionRepository.getHistory]。
     *  在 [loadHistory] 和每次命中后填充。 */
    private val _history = MutableStateFlow<List<RecognitionHistoryItem>>(emptyList())
    val history: StateFlow<List<RecognitionHistoryItem>> = _history.asStateFlow()

    /** 加载识别历史，显示在页面卡片列表上。 */
    fun loadHistory() {
        viewModelScope.launch {
            // Replaces the whole list with what the repository returns, rather than merging.
            _history.value = repository.getHistory()
        }
    }

    /** 删除一条历史：调用仓库删除，成功后从本地列表移除同 id 的元素。 */
    fun deleteHistory(item: RecognitionHistoryItem) {
        viewModelScope.launch {
            if (repository.deleteHistory(item.historyId)) {
                // Runs only when the repository reports success; filterNot keeps the remaining
                // order and drops every entry with that id.
                _history.value = _history.value.filterNot { it.historyId == item.historyId }
            }
        }
    }

    /** 调用方没拿到录音权限；把页置为 [RecognitionUiState.Error]。 */
    fun onPermissionDenied() {
        _state.value = RecognitionUiState.Error(str(R.string.recognize_permission_denied))
    }

    /**
     * 录 ~10 秒样本（[RECORD_DURATION_MS]）。通过 [AudioClipRecorder] 录音，每 [TICK_MS] 毫秒
     * 发出一次 [RecognitionUiState.Listening]（进度 + 当前振幅）。到点后停止，
     * 把页设为 [RecognitionUiState.Recognizing]，交给仓库识别，最后发出
     * [RecognitionUiState.Matched] / [RecognitionUiState.NoMatch] / [RecognitionUiState.Error]。
     * 识别结束后删除样本文件。
     *
     * 幂等：录音或识别中途调用它是空操作。
     */
    fun startListening() {
        val s = _state.value
        // Idle, Matched, NoMatch and Error all allow a fresh start, so retrying after a result or
        // error works.
        if (s is RecognitionUiState.Listening || s is RecognitionUiState.Recognizing) return
        job?.cancel()
        job = viewModelScope.launch {
            try {
                // If start throws, the page shows the record failure and the coroutine ends before
                // any polling.
                recorder.start()
            } catch (e: Exception) {
                _state.value = RecognitionUiState.Error(str(R.string.recognize_record_failed))
                return@launch
            }
            val startMs = System.currentTimeMillis()
            while (isActive) {
                // Progress is elapsed over duration, e.g. 2500 ms gives 0.25; the loop normally
                // ends through this break.
                val elapsedMs = System.currentTimeMillis() - startMs
                if (elapsedMs >= RECORD_DURATION_MS) break
                // maxAmplitude is scaled to 0..1, e.g. 16384 / 32767 ≈ 0.5; coerceIn clamps
                // out-of-range readings.
                val amp = (recorder.maxAmplitude() / Short.MAX_VALUE.toFloat()).coerceIn(0f, 1f)
                _state.value = RecognitionUiState.Listening(elapsedMs / RECORD_DURATION_MS.toFloat(), amp)
                // delay is a cancellation point, so a cancelled job leaves here and never reaches
                // recorder.stop.
                delay(TICK_MS)
            }
            val clip = recorder.stop()
            if (clip == null) {
                _state.value = RecognitionUiState.Error(str(R.string.recognize_record_failed))
                return@launch
            }
            _state.value = RecognitionUiState.Recognizing
            try {
                when (val outcome = repository.recognize(clip)) {
                    is RecognizeOutcome.Success -> {
                        val r = outcome.response
                        // Matched needs both the flag and a recognized payload; otherwise the
                        // server message or a default is shown as NoMatch.
                        _state.value = if (r.matched && r.recognized != null) {
                            RecognitionUiState.Matched(r)
                        } else {
                            RecognitionUiState.NoMatch(r.message ?: str(R.string.recognize_no_match))
                        }
                        // Refresh the history list whenever a song was matched.
                        if (r.matched) loadHistory()
                    }
                    is RecognizeOutcome.Failure -> _state.value = RecognitionUiState.Error(
                        if (outcome.isNetworkError) str(R.string.recognize_network_error)
                        else outcome.message ?: str(R.string.recognize_network_error)
                    )
                }
            } finally {
                // The finally block deletes the sample whether recognition returns, throws or is
                // cancelled.
                clip.delete()
            }
        }
    }

    /** 把页恢复为 [RecognitionUiState.Idle]。取消进行中的任务并停掉录音器。 */
    fun reset() {
        job?.cancel()
        job = null
        // Needed because a job cancelled mid-recording skips recorder.stop.
        recorder.cancel()
        _state.value = RecognitionUiState.Idle
    }

    override fun onCleared() {
        reset()
        super.onCleared()
    }

    /**
     * Holds the coroutine from startListening so reset and a later start can cancel it.
     */
    private var job: Job? = null

    companion object {
        // Length of the recorded sample.
        private const val RECORD_DURATION_MS = 10_000L

        /**
         * A 10 000 ms sample at 100 ms ticks gives about 100 Listening updates.
         */
        private const val TICK_MS = 100L
    }
}
