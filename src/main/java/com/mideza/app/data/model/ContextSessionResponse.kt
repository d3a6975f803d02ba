/*
 * Context session status: active flag, mode and state codes with display names, icon, fatigue
 * minutes and the fatigue options offered.
 */
package com.mideza.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-arg constructor.
 */
data class ContextSessionResponse(
    val active: Boolean = false,
    val mode: String? = null,
    val state: String? = null,
    @SerializedName("mode_name") val modeName: String? = null,
    @SerializedName("state_name") val stateName: String? = null,
    val icon: String? = null,
    @SerializedName("fatigue_minutes") val fatigueMinutes: Int? = null,
    @SerializedName("fatigue_options") val fatigueOptions: List<FatigueOption> = emptyList()
)
