/*
 * Result of one recognition call: either the parsed response, or a failure with an optional
 * message and a network flag.
 */
package com.mideza.app.data.repository

import com.mideza.app.data.model.RecognizeResponse

/** 一次辨識呼叫的結果；失敗以分類旗標回報。 */
sealed class RecognizeOutcome {
    data class Success(val response: RecognizeResponse) : RecognizeOutcome()
    /** message: 伺服器/例外端的說明；isNetworkError: IOException 類。 */
    data class Failure(val message: String?, val isNetworkError: Boolean) : RecognizeOutcome()
}
