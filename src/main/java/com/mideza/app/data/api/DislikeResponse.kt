/*
 * Parsed by Gson from the dislikeSong reply: a status plus an optional message.
 */
package com.mideza.app.data.api

data class DislikeResponse(val status: String, val message: String? = null)
