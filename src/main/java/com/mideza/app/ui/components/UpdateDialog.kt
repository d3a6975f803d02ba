/*
 * Renders the update prompt from a VersionResponse and a download progress that the caller feeds
 * in; the dialog holds no state of its own. forceUpdate drives three things together: it blocks
 * every dismiss path, adds a warning line and drops the later button. The progress value both
 * shows the bar and gates the update button.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.mideza.app.data.api.VersionResponse
import com.mideza.app.ui.theme.MidezaPrimary

/**
 * Offers the newer version the server reported. A forced update hides "later" and can't be
 * dismissed; while a download runs (0 < downloadProgress < 1) its progress shows and upgrading
 * again is disabled.
 */
@Composable
fun UpdateDialog(
    updateInfo: VersionResponse,
    forceUpdate: Boolean,
    downloadProgress: Float,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Only a progress strictly between 0 and 1 counts as running. So 0.42 disables the button,
    // while 0 or 1.0 leaves it enabled and the user can tap update again.
    val isDownloading = downloadProgress > 0f && downloadProgress < 1f

    // With forceUpdate, both the dialog properties and this callback block closing, so back and
    // outside taps do nothing.
    AlertDialog(
        onDismissRequest = { if (!forceUpdate) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !forceUpdate, dismissOnClickOutside = !forceUpdate),
        title = {
            Text(
                "🚀 發現新版本" + (updateInfo.latestVersion?.let { " v$it" } ?: ""),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A null or blank server message falls back to the built-in text.
                Text(
                    updateInfo.message?.takeIf { it.isNotBlank() } ?: "有新版本可以更新",
                    style = MaterialTheme.typography.bodyMedium
                )
                if (forceUpdate) {
                    Text("此版本已不再支援，請先更新後再繼續使用。", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
                // The bar shows for any positive value, 1.0 included after a finished download,
                // whereas isDownloading excludes 1.
                if (downloadProgress > 0f) {
                    LinearProgressIndicator(
                        progress = { downloadProgress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = MidezaPrimary
                    )
                    // The percent is truncated, not rounded: 0.999 shows 99%. Values above 1 are
                    // clamped to 100%.
                    Text("下載中 ${(downloadProgress.coerceIn(0f, 1f) * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onUpdate,
                enabled = !isDownloading,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary),
                content = upgradeNowButtonContent
            )
        },
        dismissButton = if (forceUpdate) null else {
            { TextButton(onClick = onDismiss, content = remindLaterButtonContent) }
        }
    )
}
