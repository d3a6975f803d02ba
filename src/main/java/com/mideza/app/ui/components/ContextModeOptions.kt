/*
 * Renders the selectable states of one ContextMode as a column of tappable rows, and is meant to
 * be called inside an AnimatedVisibilityScope. Each row is built from one entry of mode.states. A
 * row is highlighted only when this mode is the current one and its state equals currentState.
 * Tapping a row runs a remembered ModeSelectClick, which reports the choice and then calls
 * onDismiss.
 */
package com.mideza.app.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mideza.app.data.model.ContextMode

/**
 * The padding is larger on the start side than the end side, which indents the options. Every
 * highlight decision needs both isCurrentMode and currentState, so a matching currentState on a
 * non-current mode highlights nothing.
 */
@Composable
fun AnimatedVisibilityScope.ContextModeOptions(
    mode: ContextMode,
    isCurrentMode: Boolean,
    currentState: String?,
    onSelectMode: (mode: String, state: String, label: String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 28.dp, top = 0.dp, end = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Rows follow the order of mode.states. If the list is empty, only the padded, empty
        // column is drawn.
        mode.states.forEach { stateOpt ->
            val isCurrentState = isCurrentMode && currentState == stateOpt.state
            // Modifier order matters here. Clip comes before clickable and background, so the
            // ripple and tint keep the rounded corners. Padding comes last, so it sits inside the
            // tappable area.
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(
                            onClick = remember(onSelectMode, mode, stateOpt, onDismiss) {
                                // Keyed on all four inputs, the same handler instance survives
                                // recomposition until one of them changes.
                                ModeSelectClick(
                                    onSelectMode = onSelectMode,
                                    modeItem = mode,
                                    stateOption = stateOpt,
                                    onDismiss = onDismiss,
                                )
                            },
                        ).background(
                            if (isCurrentState) {
                                // The selected row gets a translucent primary tint, while other
                                // rows stay transparent.
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                            } else {
                                Color.Transparent
                            },
                        ).padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This color is read once and shared by the selected text and the check icon.
                val primaryColor = MaterialTheme.colorScheme.primary
                Text(
                    text = stateOpt.name,
                    modifier = Modifier.weight(1f),
                    color =
                        if (isCurrentState) {
                            primaryColor
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontWeight = if (isCurrentState) FontWeight.Bold else FontWeight.Normal,
                    ),
                )
                // For example, with isCurrentMode true, currentState "a" and states "a" and "b",
                // only row "a" gets the check.
                if (isCurrentState) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "已選擇",
                        modifier = Modifier.size(18.dp),
                        tint = primaryColor,
                    )
                }
            }
        }
    }
}
