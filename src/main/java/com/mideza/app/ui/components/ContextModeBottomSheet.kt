/*
 * Shows a modal sheet that lists context modes as collapsible rows, followed by a world radio row.
 * One local state holds the mode string whose options are open, and it is seeded once from
 * currentMode. Tapping a header hands that state to a remembered click handler. The open row
 * renders ContextModeOptions, which gets onSelectMode and onDismiss to report a choice.
 * currentMode tints the matching header and highlights the radio row when it equals "world_radio",
 * while currentState is only handed to ContextModeOptions. The world radio row calls
 * onSelectWorldRadio directly.
 */
package com.mideza.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.R
import com.mideza.app.data.model.ContextMode
import com.mideza.app.ui.theme.liquidGlass

/**
 * Context mode picker: each mode expands to its states (ContextModeOptions), and picking one
 * reports (mode, state, state name). World discovery radio is the last entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContextModeBottomSheet(
    modes: List<ContextMode>,
    currentMode: String?,
    currentState: String?,
    onSelectMode: (String, String, String) -> Unit,
    onSelectWorldRadio: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The current mode starts expanded so its selected state is visible.
    val expandedMode = remember { mutableStateOf(currentMode) }

    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping
    // half-expanded; a swipe down, back or an outside tap runs onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        // The handle is drawn in the content below: the sheet's handle slot adds a tooltip popup
        // that keeps requesting frames.
        dragHandle = null
    ) {
        // The column scrolls itself because the mode list plus an open options block can be taller
        // than the sheet. The two paddings give 16dp on each side and 24dp below the last row.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)
        ) {
            // A 32 by 4dp pill, centred with 10dp above and below and tinted onSurfaceVariant at
            // 40% alpha, stands in for the sheet's own handle.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(vertical = 10.dp)
                    .size(width = 32.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f))
            )
            // The heading is a fixed Chinese literal, unlike the description below, which comes
            // from string resources.
            Text(
                "選擇情境模式",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.padding(bottom = 4.dp)
            )
            Text(
                stringResource(R.string.context_desc_inactive),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            // Rows follow the order of modes; an empty list leaves only the heading, the
            // description and the world radio row.
            modes.forEach { mode ->
                val isExpanded = expandedMode.value == mode.mode
                // The mode in use can differ from the open one, so the user can browse another
                // mode's options while the current mode keeps its tint.
                val isCurrentMode = currentMode == mode.mode
                // The click handler gets isExpanded, this mode and the shared expandedMode state.
                // remember, keyed on isExpanded and mode, rebuilds it only when either changes, so
                // the modifier stays the same across other recompositions.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = remember(isExpanded, mode) { ModeExpandClick(isExpanded, mode, expandedMode) })
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // mode.icon is a string drawn as text at 22sp, the same size as the globe
                    // glyph in the radio row.
                    Text(mode.icon, fontSize = 22.sp)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the name all the width left over after the icon and the
                    // arrow, which pushes the arrow to the right edge.
                    Text(
                        mode.name,
                        modifier = Modifier.weight(1f),
                        color = if (isCurrentMode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                    )
                    // With a null contentDescription, screen readers announce only the mode name
                    // for this row.
                    Icon(
                        if (isExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The options animate in and out as expandedMode changes; once the exit animation
                // ends they are no longer composed.
                AnimatedVisibility(visible = isExpanded) {
                    // The sheet does not close on a selection by itself; onDismiss is handed down
                    // together with onSelectMode for the options block to use.
                    ContextModeOptions(mode, isCurrentMode, currentState, onSelectMode, onDismiss)
                }
            }
            Spacer(Modifier.height(8.dp))
            // World discovery radio: no states, one tap starts it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .liquidGlass(RoundedCornerShape(14.dp), isHighlight = currentMode == "world_radio")
                    .clickable(onClick = onSelectWorldRadio)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The globe is a hard-coded emoji at the same 22sp as the mode icons, so this row
                // lines up with them.
                Text("🌍", fontSize = 22.sp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        stringResource(R.string.world_radio_title),
                        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                    )
                    Text(
                        stringResource(R.string.context_desc_world_radio),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
