/*
 * Wrapper around a list of Context entries, empty by default.
 */
package com.mideza.app.data.model

data class ContextsResponse(
    val contexts: List<Context> = emptyList()
)
