/*
 * Holds ready-made composable lambdas, each of which draws one Material icon with a fixed size,
 * tint and accessibility label, so screens can pass them into icon slots or call them directly.
 * The vals fall into two groups: the first six use terse positional arguments, and the later ones
 * use named arguments. Tints come either from the fixed Mideza theme colours or from the current
 * MaterialTheme colour scheme.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.mideza.app.R
import com.mideza.app.ui.theme.MidezaTextPrimary
import com.mideza.app.ui.theme.MidezaTextSecondary

/**
 * Passing null as the content description makes this arrow decorative, so accessibility services
 * skip it. Whatever surrounds it has to supply the label.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null, Modifier.size(28.dp), tint = MidezaTextPrimary)
}

/**
 * The 32.dp transport icons are drawn larger than the 24.dp secondary actions, which makes them
 * stand out in the player controls.
 */
internal val previousIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SkipPrevious, "Previous", Modifier.size(32.dp), tint = MidezaTextPrimary)
}

internal val nextIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SkipNext, "Next", Modifier.size(32.dp), tint = MidezaTextPrimary)
}

/**
 * Secondary actions use MidezaTextSecondary rather than the primary text colour, so they read as
 * less prominent.
 */
internal val queueIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.QueueMusic, "Queue", Modifier.size(24.dp), tint = MidezaTextSecondary)
}

internal val changePasswordIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Lock, "Change Password", Modifier.size(24.dp), tint = MidezaTextSecondary)
}

internal val dislikeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ThumbDown, "Dislike", Modifier.size(24.dp), tint = MidezaTextSecondary)
}

/**
 * The label is looked up through stringResource each time the lambda composes, so it follows the
 * current locale. Because there is no size modifier, the icon takes Icon's default size. The
 * onSurface tint follows the active colour scheme rather than a fixed Mideza colour.
 */
internal val backButtonIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.player_back),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

/**
 * Like backButtonIcon, this icon is tinted from MaterialTheme, but its label is a hard-coded
 * literal and is not localized.
 */
internal val queueMenuIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "Queue",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

internal val previousButtonIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.SkipPrevious, contentDescription = "Previous", modifier = Modifier.size(32.dp),
            tint = MidezaTextPrimary,
        )
    }

internal val nextButtonIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.SkipNext, contentDescription = "Next", modifier = Modifier.size(32.dp),
            tint = MidezaTextPrimary,
        )
    }

internal val queueButtonIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "Queue",
            modifier = Modifier.size(24.dp), tint = MidezaTextSecondary,
        )
    }

/**
 * Unlike dislikeIcon, this variant gets its description from a string resource, so the label can
 * be translated.
 */
internal val dislikeButtonIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.ThumbDown, contentDescription = stringResource(R.string.player_dislike),
            modifier = Modifier.size(24.dp), tint = MidezaTextSecondary,
        )
    }
