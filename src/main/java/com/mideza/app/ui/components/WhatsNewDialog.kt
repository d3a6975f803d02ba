/*
 * Lays out release notes from a VersionReleaseInfo in a dialog, and DEFAULT_LATEST_RELEASE
 * supplies a built-in set of notes. The title area carries the version, the title and an optional
 * date. The body lists each category's tag followed by its items as bullets in a height-capped
 * scrolling column. The full-width confirm button uses the shared startExperienceButtonContent.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.ui.theme.MidezaPrimary

/** Shown when the server's release notes can't be had. */
val DEFAULT_LATEST_RELEASE: VersionReleaseInfo = VersionReleaseInfo(
    version = "1.8.9",
    title = "新版本更新亮點",
    releaseDate = "",
    categories = listOf(
        UpdateHighlightCategory(
            category = "new",
            tag = "🚀 全新功能",
            items = listOf("情境模式與世界探索電台", "聽歌識曲與辨識紀錄", "跨裝置接續播放與分享 QR Code")
        )
    )
)

/**
 * The release notes of this version: version, title, date and each category's items. Categories
 * of new features carry a NEW badge. Any way of closing it calls onDismiss.
 */
@Composable
fun WhatsNewDialog(
    release: VersionReleaseInfo,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                // The version string is shown after a v prefix, e.g. "1.8.9" gives v1.8.9.
                Text(
                    "✨ v${release.version}",
                    color = MidezaPrimary,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                )
                Text(release.title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                // A blank date hides the line instead of leaving an empty gap.
                // DEFAULT_LATEST_RELEASE has an empty date, so it shows no date line.
                if (release.releaseDate.isNotBlank()) {
                    Text(release.releaseDate, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The body is capped at 360.dp and scrolls, so a long list of categories cannot
                // push the button off screen.
                release.categories.forEach { category ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(category.tag, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyLarge)
                            // Only the keys "new" and "feature" get the badge, and they are
                            // compared exactly and case-sensitively, so "New" would not match.
                            if (category.category == "new" || category.category == "feature") {
                                Spacer(Modifier.width(6.dp))
                                // This inner Row supplies the clipped, tinted background, and
                                // newBadgeText draws the text with its padding inside it.
                                Row(
                                    Modifier.clip(RoundedCornerShape(6.dp)).background(MidezaPrimary.copy(alpha = 0.15f))
                                ) { newBadgeText() }
                            }
                        }
                        // Items are drawn as plain bullet lines; a category with no items shows
                        // only its tag row.
                        category.items.forEach { item ->
                            Text("• $item", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 4.dp))
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary),
                content = startExperienceButtonContent
            )
        }
    )
}
