/*
 * Wrapper for the list of context modes read from the JSON key modes.
 */
package com.mideza.app.data.model

data class ContextModesResponse(
    val modes: List<ContextMode> = emptyList(),
)
