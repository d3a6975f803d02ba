/*
 * Models the stages of a recording-and-recognition attempt for the UI: idle, listening with
 * progress and input level, recognizing, then a matched response, no match, or an error message.
 */
package com.mideza.app.ui.viewmodel

import com.mideza.app.data.model.RecognizeResponse

// ═══════════════════════════════════════════════════════════════════
// 錄音辨識狀態
// ═══════════════════════════════════════════════════════════════════

sealed class RecognitionUiState {
    object Idle : RecognitionUiState()
    data class Listening(val progress: Float, val level: Float) : RecognitionUiState()
    object Recognizing : RecognitionUiState()
    data class Matched(val response: RecognizeResponse) : RecognitionUiState()
    data class NoMatch(val message: String) : RecognitionUiState()
    data class Error(val message: String) : RecognitionUiState()
}
