package com.mideza.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// ── Button content (RowScope) ───────────────────────────────────
internal val continueRemoteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, null, Modifier.size(18.dp))
    Spacer(Modifier.width(4.dp))
    Text("接續遠端播放", fontWeight = FontWeight.Bold)
}

// ── TextButton "ignore" content (RowScope) ──────────────────────
internal val ignoreButtonContent: @Composable RowScope.() -> Unit = {
    Text("忽略", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

// ── TextButton "keep local" content (RowScope) ──────────────────
internal val keepLocalButtonContent: @Composable RowScope.() -> Unit = {
    Text("維持本機", color = MaterialTheme.colorScheme.primary)
}
