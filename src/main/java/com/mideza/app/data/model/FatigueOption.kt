/*
 * A state code paired with the label shown for that fatigue choice.
 */
package com.mideza.app.data.model

data class FatigueOption(val state: String, val label: String)
