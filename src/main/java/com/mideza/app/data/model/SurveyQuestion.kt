/*
 * A survey question carrying its type string and the options offered.
 */
package com.mideza.app.data.model

data class SurveyQuestion(
    val id: String,
    val title: String,
    val type: String,
    val options: List<SurveyOption>
)
