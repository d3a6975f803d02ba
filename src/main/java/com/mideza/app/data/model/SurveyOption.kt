/*
 * One survey choice: an id plus its display label and emoji.
 */
package com.mideza.app.data.model

data class SurveyOption(
    val id: String,
    val label: String,
    val emoji: String
)
