package com.mideza.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ── Close icon content ──────────────────────────────────────────
internal val closeReminderIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close, "關閉", Modifier.size(16.dp),
        tint = MaterialTheme.colorScheme.onTertiaryContainer
    )
}
