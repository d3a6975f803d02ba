/*
 * Supplies the label for an onboarding skip button as a RowScope lambda that fits a Material
 * button's content slot. The text is loaded from string resources and drawn in the theme's muted
 * colour.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.mideza.app.R

internal val skipButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.onboarding_skip),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
    )
}
