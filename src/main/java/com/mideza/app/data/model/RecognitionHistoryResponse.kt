/*
 * Gson wrapper whose items list may be null, separately from being empty.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

data class RecognitionHistoryResponse(
    @SerializedName("items")
    val items: List<RecognitionHistoryItem>? = null
)
