/*
 * Wraps a list of survey questions in a single object.
 */
package com.mideza.app.data.model

data class SurveyResponse(
    val questions: List<SurveyQuestion>
)
