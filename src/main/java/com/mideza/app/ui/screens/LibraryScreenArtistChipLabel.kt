package com.mideza.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Artist chip label: the name and how many favourites are by that artist. */
internal fun LibraryScreenArtistChipLabel(
    artistName: String,
    count: Int,
): @Composable () -> Unit = { Text("$artistName ($count)") }
