/*
 * Holds survey choices: several languages and genres, but only one era.
 */
package com.mideza.app.data.model

data class SurveyAnswer(
    val language: List<String>,
    val genre: List<String>,
    val era: String
)
