/*
 * Holds ready-made composable lambdas for the recognition bottom sheet's button labels, badge text
 * and close icon. Because they are object properties, each lambda is built once and every caller
 * gets the same instance. Entries typed RowScope.() -> Unit match the content slot of Material3
 * buttons, and none of them uses the RowScope receiver, which is what the file-level suppression
 * covers. Labels resolve through stringResource during composition, so they follow the current
 * configuration.
 */
@file:Suppress("UnusedReceiverParameter")

package com.mideza.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.mideza.app.R
import com.mideza.app.ui.theme.MidezaTextMuted

/**
 * The lambdas are created when the object is first accessed and capture no state, so any screen
 * can share them. The three retry entries render the same string resource but stay separate
 * values. The icon-with-text entries set a null contentDescription next to their visible label and
 * put a 4.dp spacer between icon and text.
 */
internal object RecognitionBottomSheetSingletons {
    // Cancel text button label
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.recognize_cancel))
    }

    // Retry text button label
    internal val retryTextButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.recognize_retry))
    }

    // Retry button label
    internal val noMatchRetryButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.recognize_retry))
    }

    // Retry button label
    internal val errorRetryButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.recognize_retry))
    }

    // Local badge
    internal val localBadgeText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.recognize_local_badge))
    }

    // Play button content
    internal val playButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.recognize_play))
    }

    // Play next OutlinedButton content
    internal val playNextButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.QueueMusic, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.recognize_play_next))
    }

    // Search by name button content
    internal val searchByNameButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
        Spacer(Modifier.width(4.dp))
        Text(stringResource(R.string.recognize_search_by_name))
    }

    // Close icon
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MidezaTextMuted
        )
    }
}
