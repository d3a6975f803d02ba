/*
 * Result of a password change; message and detail may be missing from the JSON.
 */
package com.mideza.app.data.model

data class ChangePasswordResponse(
    val status: String,
    val message: String? = null,
    val detail: String? = null,
)
