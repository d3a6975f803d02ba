/*
 * Drives a preference survey from ColdStartViewModel. It collects the survey, loading, error and
 * selection flows, renders one card of filter chips per question and routes taps back to the view
 * model. Questions come from the server when it returned any, and otherwise from
 * fallbackQuestions, which are built from string resources. Submit is enabled only once all three
 * selections are non-empty, and skip is offered except while loading. Completion comes through the
 * view model's isSubmitted flag, which this screen turns into one onComplete call.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mideza.app.R
import com.mideza.app.data.model.SurveyOption
import com.mideza.app.data.model.SurveyQuestion
import com.mideza.app.ui.theme.LiquidGlassCard
import com.mideza.app.ui.theme.MidezaError
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.viewmodel.ColdStartViewModel

/**
 * 冷啟動偏好問卷：語系、曲風（可複選）與年代（單選），送出或略過後回到首頁。
 */
@Composable
fun ColdStartScreen(viewModel: ColdStartViewModel, onComplete: () -> Unit) {
    // Each flow is collected on its own, so a change to any one of them recomposes the screen with
    // the latest values of all.
    val survey by viewModel.survey.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isSubmitted by viewModel.isSubmitted.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val selectedLanguage by viewModel.selectedLanguage.collectAsState()
    val selectedGenres by viewModel.selectedGenres.collectAsState()
    val selectedEra by viewModel.selectedEra.collectAsState()

    // Keyed on isSubmitted, the effect restarts only when the flag changes. So onComplete fires
    // once when the flag turns true, and fires at once if it is already true on first composition.
    LaunchedEffect(isSubmitted) {
        if (isSubmitted) onComplete()
    }

    // The server's questions, or the built-in ones when the survey could not be loaded.
    val questions = survey?.questions?.takeIf { it.isNotEmpty() } ?: fallbackQuestions()
    // All three selections must hold something. For example, a language and a genre with no era
    // keeps the button disabled and shows the warning below.
    val canSubmit = selectedLanguage.isNotEmpty() && selectedGenres.isNotEmpty() && selectedEra.isNotEmpty()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            stringResource(R.string.coldstart_title),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 24.sp, fontWeight = FontWeight.Bold
        )
        Text(
            stringResource(R.string.coldstart_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
        )

        // This spinner covers only the first load, before any survey arrives. The fallback
        // questions still render beneath it, so the user can start choosing.
        if (isLoading && survey == null) {
            CircularProgressIndicator(color = MidezaPrimary, modifier = Modifier.align(Alignment.CenterHorizontally))
        }

        questions.forEach { question ->
            // Language and genre are multiple choice; the era is a single choice.
            val selected: (String) -> Boolean = when (question.id) {
                "language" -> { id -> id in selectedLanguage }
                "genre" -> { id -> id in selectedGenres }
                else -> { id -> id == selectedEra }
            }
            // The era is written straight into selectedEra instead of being toggled, so tapping
            // the chosen era again keeps it and tapping another replaces it. Any question id other
            // than language or genre is routed here.
            val onToggle: (String) -> Unit = when (question.id) {
                "language" -> viewModel::toggleLanguage
                "genre" -> viewModel::toggleGenre
                else -> { id -> viewModel.selectedEra.value = id }
            }
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // A blank server title is replaced by the built-in title for that question id.
                    Text(
                        question.title.ifBlank { fallbackTitle(question.id) },
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(10.dp))
                    // FlowRow wraps the chips onto new lines as needed, so long option lists need
                    // no horizontal scroll.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // trim drops the leading space when an option's emoji is empty, e.g. emoji
                        // "" and label "Pop" gives "Pop".
                        question.options.forEach { option ->
                            FilterChip(
                                selected = selected(option.id),
                                onClick = { onToggle(option.id) },
                                label = { Text("${option.emoji} ${option.label}".trim()) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = MidezaPrimary,
                                    selectedLabelColor = Color.White
                                )
                            )
                        }
                    }
                }
            }
        }

        // The hint stays until every question has an answer, whatever the loading state.
        if (!canSubmit) {
            Text(stringResource(R.string.coldstart_missing_warning), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // The error block appears only while errorMessage is non-null, and its button asks the
        // view model to clear it.
        errorMessage?.let { message ->
            Column {
                Text(message, color = MidezaError, fontSize = 13.sp)
                TextButton(onClick = { viewModel.clearErrorMessage() }) { Text("知道了") }
            }
        }

        // The button is also disabled while isLoading is true, so taps during any load are
        // ignored.
        Button(
            onClick = { viewModel.submit() },
            enabled = canSubmit && !isLoading,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary, contentColor = Color.White)
        ) {
            // One isLoading flag drives both spinners. Whether a survey has arrived decides which
            // one shows: the page spinner before it, this in-button one after.
            if (isLoading && survey != null) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text(stringResource(R.string.coldstart_button), fontWeight = FontWeight.Bold)
            }
        }
        // Skip needs no selections and is blocked only while isLoading is true.
        TextButton(
            onClick = { viewModel.skip() },
            enabled = !isLoading,
            modifier = Modifier.align(Alignment.CenterHorizontally)
        ) {
            Text("略過，直接開始", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Maps a question id to its built-in title; any id other than language or genre gets the era
 * title.
 */
@Composable
private fun fallbackTitle(questionId: String): String = when (questionId) {
    "language" -> stringResource(R.string.survey_q_language)
    "genre" -> stringResource(R.string.survey_q_genre)
    else -> stringResource(R.string.survey_q_era)
}

/** The survey's questions from the app's own strings, for when coldstart/survey did not answer. */
@Composable
private fun fallbackQuestions(): List<SurveyQuestion> =
    listOf(
        SurveyQuestion(
            "language", stringResource(R.string.survey_q_language), "multi", listOf(
                option("zh", R.string.survey_opt_zh, "🇹🇼"),
                option("en", R.string.survey_opt_en, "🇺🇸"),
                option("ja", R.string.survey_opt_ja, "🇯🇵"),
                option("ko", R.string.survey_opt_ko, "🇰🇷"),
                option("other", R.string.survey_opt_other, "🌐"),
            )
        ),
        SurveyQuestion(
            "genre", stringResource(R.string.survey_q_genre), "multi", listOf(
                option("pop", R.string.survey_opt_pop, "🎤"),
                option("rock", R.string.survey_opt_rock, "🎸"),
                option("hiphop", R.string.survey_opt_hiphop, "🧢"),
                option("jazz", R.string.survey_opt_jazz, "🎷"),
                option("electronic", R.string.survey_opt_electronic, "🎛️"),
                option("folk", R.string.survey_opt_folk, "🪕"),
                option("rnb", R.string.survey_opt_rnb, "💜"),
                option("classical", R.string.survey_opt_classical, "🎻"),
            )
        ),
        SurveyQuestion(
            "era", stringResource(R.string.survey_q_era), "single", listOf(
                option("latest", R.string.survey_opt_latest, "✨"),
                option("current", R.string.survey_opt_current, "📻"),
                option("retro", R.string.survey_opt_retro, "📼"),
            )
        ),
    )

/**
 * It is composable only because stringResource must be read during composition. label is a string
 * resource id, not the text itself.
 */
@Composable
private fun option(id: String, label: Int, emoji: String) = SurveyOption(id, stringResource(label), emoji)
