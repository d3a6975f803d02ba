/*
 * Draws a confirmation for stopping the current list as a Material 3 AlertDialog and passes the
 * user's choice back through three callbacks. It keeps no state of its own. The caller owns
 * visible and must set it false inside the callbacks, or the dialog stays on screen after a button
 * is pressed.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Prompt shown when stopping the current list. Offers starting a fresh
 * queue (confirm), switching mode, or dismissing. Renders nothing when
 * [visible] is false.
 */
@Composable
fun QuarantinePromptDialog(
    visible: Boolean,
    onNewQueue: () -> Unit,
    onSwitchMode: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning early removes the dialog from composition entirely, so hiding it only takes a
    // recomposition with visible set to false.
    if (!visible) return

    // Tapping outside the dialog or pressing back calls onDismiss, the same callback as Cancel, so
    // callers cannot tell those actions apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "When you stop this list") },
        text = {
            Text(
                text = "Listen will stop after what you're hearing now. The " +
                    "rest of this list stays set aside — worth a revisit another " +
                    "time — rather than leaving you somewhere you didn't ask for.",
                style = MaterialTheme.typography.bodyMedium,
            )
        },
        confirmButton = {
            Button(
                onClick = onNewQueue,
                shape = RoundedCornerShape(8.dp),
            ) {
                Text(
                    text = "Start new queue",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
        },
        dismissButton = {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Both secondary actions share the dismiss slot inside one Row, which places
                // switch-mode and Cancel side by side, 8 dp apart.
                OutlinedButton(
                    onClick = onSwitchMode,
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Text(
                        text = "Switch to shuffle",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // Cancel only calls onDismiss and changes nothing else in this dialog.
                TextButton(onClick = onDismiss) {
                    Text(text = "Cancel", style = MaterialTheme.typography.labelLarge)
                }
            }
        },
    )
}
