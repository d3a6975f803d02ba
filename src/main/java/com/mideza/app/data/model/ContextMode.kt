/*
 * One listening mode with its name, icon and the states offered under it.
 */
package com.mideza.app.data.model

data class ContextMode(
    val mode: String,
    val name: String,
    val icon: String,
    val states: List<ContextStateOption> = emptyList(),
)
