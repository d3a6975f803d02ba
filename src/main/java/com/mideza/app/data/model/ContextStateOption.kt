/*
 * One selectable context state: its code, display name, and optional fatigue minutes and choices.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

data class ContextStateOption(
    val state: String,
    val name: String,
    @SerializedName("fatigue_minutes") val fatigueMinutes: Int? = null,
    @SerializedName("fatigue_options") val fatigueOptions: List<FatigueOption> = emptyList()
)
