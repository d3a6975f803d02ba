/*
 * Shows a modal with a song's share link in two forms: a QR code bitmap built from shareUrl and
 * selectable text, under the song title and artist. The bitmap is remembered by shareUrl, so
 * recompositions reuse it and only a new link re-encodes. Colors switch on isDarkTheme rather than
 * following the MaterialTheme scheme. Back, an outside tap and the button all end in onClose.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.ui.theme.MidezaCard
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaTextPrimary
import com.mideza.app.ui.theme.MidezaTextSecondary
import com.mideza.app.utils.QRCodeUtils

/** The share link just created for a song, as a QR code and as text. */
@Composable
fun ShareQrDialog(
    data: ShareDialogData,
    isDarkTheme: Boolean,
    onClose: () -> Unit,
) {
    // Encoding is done once per link, not on every recomposition.
    val qrBitmap = remember(data.shareUrl) { QRCodeUtils.generateQRCode(data.shareUrl) }
    // Dark theme takes the app's named colors and light theme uses fixed ARGB literals; neither
    // follows MaterialTheme.colorScheme.
    val textColor = if (isDarkTheme) MidezaTextPrimary else Color(0xFF1C1D28)
    val subColor = if (isDarkTheme) MidezaTextSecondary else Color(0xFF5B5B6E)

    // Back and outside taps call onClose, the same as the button, so the caller decides whether
    // the dialog stays shown.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = if (isDarkTheme) MidezaCard else Color.White,
        title = {
            Column {
                // Title and artist each stay on one line and end in an ellipsis, so long names
                // cannot grow the header.
                Text(
                    data.songTitle,
                    color = textColor,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(data.artist, color = subColor, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A white quiet zone keeps the code scannable on the dark card.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // generateQRCode can return null; a plain message then takes the place of the
                    // 200.dp image inside the same white box.
                    if (qrBitmap != null) {
                        Image(bitmap = qrBitmap.asImageBitmap(), contentDescription = "分享 QR Code", modifier = Modifier.size(200.dp))
                    } else {
                        Text("QR Code 產生失敗", color = Color.Black, modifier = Modifier.padding(24.dp))
                    }
                }
                Text("掃描 QR Code 或開啟連結即可收聽（7 天內有效）", color = subColor, fontSize = 12.sp, textAlign = TextAlign.Center)
                // SelectionContainer lets the user long-press and copy the raw link when scanning
                // is not an option.
                SelectionContainer {
                    Text(data.shareUrl, color = MidezaPrimary, fontSize = 12.sp, textAlign = TextAlign.Center)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onClose,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary)
            ) {
                // This is the only button, and it just closes; the dialog sets no dismiss button.
                Text("關閉", color = Color.White)
            }
        }
    )
}
