/*
 * Sealed set of lyrics states: loading, loaded lines, an error message, or empty.
 */
package com.mideza.app.data.model

sealed interface LyricsUiState {
    object Loading : LyricsUiState
    data class Success(val lyrics: List<LyricLine>) : LyricsUiState
    data class Error(val message: String) : LyricsUiState
    object Empty : LyricsUiState
}
