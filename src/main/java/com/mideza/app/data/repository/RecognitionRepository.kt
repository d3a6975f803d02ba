/*
 * Uploads a recorded file for recognition and manages recognition history through ApiService.
 * recognize maps each outcome into a RecognizeOutcome that separates HTTP errors, IOExceptions and
 * other exceptions. The history calls turn any failure into an empty list or false.
 */
package com.mideza.app.data.repository

import com.mideza.app.data.api.ApiService
import com.mideza.app.data.model.RecognitionHistoryItem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/** 音訊辨識 Repository。 */
class RecognitionRepository(private val api: ApiService) {

    // 錄音檔以 audio/mp4 上傳。
    suspend fun recognize(file: File): RecognizeOutcome {
        return try {
            // The file is streamed as the request body with the audio/mp4 type.
            val requestBody = file.asRequestBody("audio/mp4".toMediaType())
            val response = api.recognizeAudio(requestBody)
            val body = response.body()
            // A successful status with a null body also falls into the failure branch.
            if (response.isSuccessful && body != null) {
                RecognizeOutcome.Success(body)
            } else {
                // 錯誤體為 `{"detail":"..."}` 時取出 detail 作為訊息。
                val detail = try {
                    // A non-JSON error body makes JSONObject throw, which gives a null message. A
                    // missing detail key yields an empty string, which is then dropped as blank.
                    response.errorBody()?.string()
                        ?.let { JSONObject(it).optString("detail") }
                } catch (e: Exception) {
                    null
                }
                RecognizeOutcome.Failure(
                    message = detail?.takeIf { it.isNotBlank() },
                    isNetworkError = false,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failure.
            throw e
        } catch (e: IOException) {
            // IOException 視為網路錯誤；其餘例外帶出訊息。
            RecognizeOutcome.Failure(message = null, isNetworkError = true)
        } catch (e: Exception) {
            RecognizeOutcome.Failure(message = e.message, isNetworkError = false)
        }
    }

    suspend fun getHistory(): List<RecognitionHistoryItem> {
        return try {
            api.getRecognitionHistory().items ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun deleteHistory(historyId: Int): Boolean {
        return try {
            val response = api.deleteRecognitionHistory(historyId)
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }
}
