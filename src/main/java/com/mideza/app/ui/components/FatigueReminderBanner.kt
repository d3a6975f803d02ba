/*
 * Renders a tertiary-coloured card with a title, a close button, a message and one tonal button
 * per option, and slides it in and out as visible changes. It holds no state: the caller owns
 * visible and must set it to false after onDismiss or onOptionSelected if the card should go away.
 * Option buttons hand back the whole FatigueOption, not just its label.
 */
package com.mideza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mideza.app.data.model.FatigueOption

/**
 * Reminder that the listener has stayed in one context state for its fatigue time. Each option
 * switches to another state; the close icon only hides the reminder.
 */
@Composable
fun FatigueReminderBanner(
    visible: Boolean,
    title: String,
    message: String,
    options: List<FatigueOption>,
    onOptionSelected: (FatigueOption) -> Unit,
    onDismiss: () -> Unit,
) {
    // When visible turns false, the card stays composed until its exit animation ends and then
    // leaves the layout.
    AnimatedVisibility(visible = visible) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer
            )
        ) {
            // The end padding is only 8dp because the 32dp close button sits at the right edge;
            // the message adds its own 8dp end padding so its text ends in line with the title
            // row.
            Column(modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                    )
                    // closeReminderIcon is a shared top-level lambda, so this button's content is
                    // the same instance on every recomposition.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp), content = closeReminderIcon)
                }
                Text(message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(end = 8.dp))
                // The options share one Row that does not wrap; an empty list leaves only the 8dp
                // top padding.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each button captures its own option and passes it back whole to
                    // onOptionSelected.
                    options.forEach { option ->
                        FilledTonalButton(
                            onClick = { onOptionSelected(option) },
                            shape = RoundedCornerShape(20.dp),
                            colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.surface)
                        ) {
                            Text(option.label)
                        }
                    }
                }
            }
        }
    }
}
