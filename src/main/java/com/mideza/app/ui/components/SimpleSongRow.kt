/*
 * Renders one song as a full-width tappable row: a 44.dp cover from SongCover, then the title over
 * the artist in a weighted column. SongCover loads the cover URL through Coil's AsyncImage and
 * shows a note icon when there is no URL. It is internal, so other components can reuse it at
 * other sizes.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** A plain tappable row: cover (or a note placeholder), title and artist. */
@Composable
fun SimpleSongRow(
    title: String,
    artist: String,
    coverUrl: String?,
    onClick: () -> Unit,
) {
    // Clip comes before clickable, so the ripple stays inside the rounded corners. Padding comes
    // after, so the padded area is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SongCover(coverUrl, size = 44.dp, corner = 8.dp, iconSize = 22.dp)
        // weight(1f) gives the text column all the width left after the cover, which is what lets
        // both ellipses take effect.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                artist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** A song's cover in a rounded square, or a note icon while it has none. */
@Composable
internal fun SongCover(coverUrl: String?, size: Dp, corner: Dp, iconSize: Dp) {
    // The surfaceVariant background shows behind the icon and wherever the image draws nothing,
    // such as while it is still loading.
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(corner)).background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center
    ) {
        // Null, empty and whitespace-only URLs all count as no cover. For example, "  " shows the
        // note icon and sends no request.
        if (!coverUrl.isNullOrBlank()) {
            // Crop fills the square at any aspect ratio and the clip trims the overflow. crossfade
            // fades the image in once it has loaded.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(coverUrl).crossfade(true).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Icon(Icons.Default.MusicNote, null, Modifier.size(iconSize), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
