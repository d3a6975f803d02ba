/*
 * Shows a confirm dialog that offers to add a genre or language from a PreferencePrompt to the
 * user's daily preference list. The prompt's sourceMode picks the title and which message is
 * built, and the prompt's fields fill in the text. Every way out of the dialog hands the same
 * prompt object back to the caller.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mideza.app.data.model.PreferencePrompt
import com.mideza.app.ui.theme.MidezaCard
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaTextPrimary
import com.mideza.app.ui.theme.MidezaTextSecondary

@Composable
fun PreferencePromptDialog(
  prompt: PreferencePrompt?,
  onConfirm: (PreferencePrompt) -> Unit,
  onDismiss: (PreferencePrompt) -> Unit
) {
  // The caller controls visibility: passing null renders nothing, so clearing the prompt closes
  // the dialog.
  if (prompt == null) return

  // Only the exact value "world_radio" gets the count-and-ratio wording; any other sourceMode
  // falls back to the generic message.
  val isWorldMode = prompt.sourceMode == "world_radio"

  val dialogTitle = if (isWorldMode) "🌍 探索新發現" else "✨ 偏好擴充建議"
  
  // Any type other than "language" gets the second label, so unknown types read as genre.
  val typeName = if (prompt.type == "language") "語系" else "曲風"
  val message = if (isWorldMode) {
    buildString {
      append("您在世界探索中已收藏了 ")
      append(prompt.count.toString())
      append(" 首「")
      append(prompt.displayName)
      append("」的音樂（佔收藏 ")
      // Ratio is treated as a fraction: 0.256 becomes 25.6, which "%.0f" rounds to "26". The
      // default locale is used for formatting.
      append(String.format("%.0f", prompt.ratio * 100))
      append("%），想將它加入日常偏好清單中嗎？")
    }
  } else {
    buildString {
      append("發現您近期收藏了多首「")
      append(prompt.displayName)
      append("」")
      append(typeName)
      append("的歌曲，是否將其納入您的日常偏好清單，讓平常的推薦更豐富？")
    }
  }

  // A back press, an outside tap and the dismiss button all call onDismiss, so the caller cannot
  // tell them apart.
  AlertDialog(
    onDismissRequest = { onDismiss(prompt) },
    confirmButton = {
      Button(
        onClick = { onConfirm(prompt) },
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary)
      ) {
        Text("立即加入")
      }
    },
    dismissButton = {
      OutlinedButton(
        onClick = { onDismiss(prompt) },
        shape = RoundedCornerShape(8.dp)
      ) {
        Text("不用了")
      }
    },
    title = {
      Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
      ) {
        Text(
          text = dialogTitle,
          style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
          color = MidezaTextPrimary
        )
      }
    },
    text = {
      Text(
        text = message,
        style = MaterialTheme.typography.bodyMedium,
        color = MidezaTextSecondary
      )
    },
    containerColor = MidezaCard
  )
}
