/*
 * Result of deleting a context, whose status defaults to "ok".
 */
package com.mideza.app.data.model

data class DeleteContextResponse(
    val status: String = "ok"
)
