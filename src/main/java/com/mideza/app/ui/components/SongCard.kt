/*
 * Draws one song as a tappable glass-styled row card with an optional list index, cover art, title
 * and artist line, an optional duration, an optional share button, a like toggle, and an optional
 * row of pill-shaped action chips underneath. Everything the card does is reported back through
 * callbacks that receive the same `song`, so the caller owns playback, queue and favourite state
 * and passes the liked flag back in. Each nullable callback both turns its control on and handles
 * it: passing null hides that control. Whether the card body itself plays the song depends on
 * whether `onPlaySeq` is supplied.
 */
package com.mideza.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mideza.app.R
import com.mideza.app.data.model.Song
import com.mideza.app.ui.theme.liquidGlass
import com.mideza.app.ui.theme.MidezaAccent
import com.mideza.app.ui.theme.MidezaPrimaryLight
import com.mideza.app.ui.theme.MidezaTextMuted
import com.mideza.app.util.TimeUtil

/**
 * Only `onPlay` and `onLike` are required, and every other callback defaults to null so callers
 * opt into controls one by one. `isLiked` is read-only here: the card never flips it itself, so
 * after `onLike` fires the caller must recompose with the new value or the heart icon will not
 * change.
 */
@Composable
fun SongCard(
    song: Song,
    onPlay: (Song) -> Unit,
    onLike: (Song) -> Unit,
    isLiked: Boolean = false,
    index: Int? = null,
    onPlaySeq: ((Song) -> Unit)? = null,
    onPlayRadio: ((Song) -> Unit)? = null,
    onPlayArtistRadio: ((Song) -> Unit)? = null,
    onShare: ((Song) -> Unit)? = null,
    onInsertNext: ((Song) -> Unit)? = null,
    onAddToQueueEnd: ((Song) -> Unit)? = null,
) {
    // 有「依序播放」時，點整張卡片不直接播放
    val hasPlaySeq = onPlaySeq != null
    // `onShare` is left out of this check because the share button lives in the top row, so a card
    // with only `onShare` gets no second row and no extra 8dp spacing.
    val showActions = onInsertNext != null || onAddToQueueEnd != null || onPlaySeq != null ||
        onPlayRadio != null || onPlayArtistRadio != null
    // Modifier order matters: the first padding becomes an outer margin outside the glass shape,
    // `clickable` is applied after the glass so taps cover the whole glass surface, and the last
    // padding insets the content inside that clickable area. When `hasPlaySeq` is true the
    // clickable stays attached but the lambda does nothing, so a tap on the body is taken in and
    // ignored.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .liquidGlass(RoundedCornerShape(14.dp), borderWidth = 1.dp)

                .clickable { if (!hasPlaySeq) onPlay(song) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The index column has a fixed 22dp width so covers and titles line up across rows
                // whatever the digit count; with a null index the cover starts at the content
                // edge, which the chip row's start padding must match.
                if (index != null) {
                    Text(
                        index.toString(),
                        modifier = Modifier.width(22.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                // Any non-empty URL goes to Coil with a crossfade and is cropped into the same
                // 46dp rounded square as the fallback, so rows keep the same height whether or not
                // artwork exists.
                val coverUrl = song.resolvedCoverUrl
                if (coverUrl.isNotEmpty()) {
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(coverUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .size(46.dp)
                                .clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Placeholder for songs with an empty cover URL: a gradient tile with a
                    // centred music-note icon, sized and clipped exactly like the image branch so
                    // the text column starts at the same x position either way.
                    Box(
                        modifier =
                            Modifier
                                .size(46.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Brush.linearGradient(listOf(Color(0xFF262838), Color(0xFF161722)))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.MusicNote,
                            null,
                            modifier = Modifier.size(22.dp),
                            tint = MidezaPrimaryLight,
                        )
                    }
                }

                // `weight(1f)` makes the text column take all width left after the cover, the
                // optional duration and the icon buttons, so long titles shrink instead of pushing
                // the buttons off the card.
                Column(modifier = Modifier.weight(1f).padding(horizontal = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // `weight(1f, fill = false)` lets the title use only the width it needs up
                        // to the space left, so the local badge sits right after a short title yet
                        // a long title still ellipsizes with room kept for the badge.
                        Text(
                            song.title,
                            modifier = Modifier.weight(1f, fill = false),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A song counts as local if either the flag is set or its source string is
                        // exactly "local"; either one alone is enough to show the app-icon badge.
                        if (song.isLocal || song.source == "local") {
                            Spacer(modifier = Modifier.width(6.dp))
                            Image(
                                painter = painterResource(R.drawable.mideza),
                                contentDescription = "本機音樂",
                                modifier =
                                    Modifier
                                        .size(15.dp)
                                        .clip(RoundedCornerShape(3.dp)),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(2.dp))
                    // A null or blank album collapses the subtitle to the artist alone; for
                    // example artist "A" with album "B" reads "A • B", while album "  " reads just
                    // "A".
                    Text(
                        if (!song.album.isNullOrBlank()) "${song.artist} • ${song.album}" else song.artist,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // Zero or negative durations hide the time label entirely rather than showing a
                // zero value.
                if (song.durationSeconds > 0) {
                    Text(
                        TimeUtil.formatDuration(song.durationSeconds),
                        modifier = Modifier.padding(end = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }

                // 送到某人
                if (onShare != null) {
                    // The share button is 34dp while the like button is 36dp; both icons are 20dp,
                    // so only the touch target differs.
                    IconButton(onClick = { onShare(song) }, modifier = Modifier.size(34.dp)) {
                        Icon(Icons.Filled.Share, contentDescription = "送到某人（飛機場）", modifier = Modifier.size(20.dp), tint = MidezaTextMuted)
                    }
                }

                // The like button is always shown. Icon, tint and content description all switch
                // on the same `isLiked` flag, so the accessibility label always matches the icon
                // on screen.
                IconButton(onClick = { onLike(song) }, modifier = Modifier.size(36.dp)) {
                    Icon(
                        if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (isLiked) "取消收藏" else "收藏",
                        modifier = Modifier.size(20.dp),
                        tint = if (isLiked) MidezaAccent else MidezaTextMuted,
                    )
                }
            }

            // 文字按鈕列：插播 / 隊尾 / 依序播放 / 曲風電台 / 歌手電台
            if (showActions) {
                Spacer(modifier = Modifier.height(8.dp))
                // The start padding lines the chips up under the title column: 46dp cover plus the
                // text column's 10dp padding gives 56dp, and the 22dp index column adds up to 78dp
                // when an index is shown. `horizontalScroll` lets a full set of five chips
                // overflow and scroll sideways instead of wrapping or being cut off.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(start = if (index != null) 78.dp else 56.dp)
                            .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (onInsertNext != null) {
                        // Each chip follows the same pattern: a 9999dp corner radius is clamped by
                        // Compose to half the height, giving a pill; the fill and border use the
                        // same colour with different alpha bytes; and the clip runs before
                        // background and clickable so both the fill and the ripple stay inside the
                        // pill.
                        Box(
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(9999.dp))
                                    .background(Color(0x248B5CF6))
                                    .border(1.dp, Color(0x668B5CF6), RoundedCornerShape(9999.dp))
                                    .clickable { onInsertNext(song) }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "⚡ 插播",
                                color = Color(0xFFC084FC),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // Same chip pattern as the one above, reporting to `onAddToQueueEnd`; chips
                    // appear in a fixed order and any of them can be absent without leaving a gap,
                    // since `spacedBy` only spaces the children that exist.
                    if (onAddToQueueEnd != null) {
                        Box(
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(9999.dp))
                                    .background(Color(0x240EA5E9))
                                    .border(1.dp, Color(0x660EA5E9), RoundedCornerShape(9999.dp))
                                    .clickable { onAddToQueueEnd(song) }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "➕ 隊尾",
                                color = Color(0xFF38BDF8),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    // When this chip is present the card body ignores taps, so this chip becomes
                    // the way to start playback from the card and `onPlay` is never called from
                    // this card in that state.
                    if (onPlaySeq != null) {
                        Box(
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(9999.dp))
                                    .background(Color(0x24A855F7))
                                    .border(1.dp, Color(0x66A855F7), RoundedCornerShape(9999.dp))
                                    .clickable { onPlaySeq(song) }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon and label share one tint and are grouped in an inner Row so
                            // the 3dp spacer keeps them together inside the pill's padding.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(13.dp), tint = Color(0xFFD8B4FE))
                                Spacer(modifier = Modifier.width(3.dp))
                                Text(
                                    "依序播放",
                                    color = Color(0xFFD8B4FE),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    // Same chip pattern with a radio icon, reporting to `onPlayRadio`; the card
                    // only passes the song, and what the radio plays is up to the caller.
                    if (onPlayRadio != null) {
                        Box(
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(9999.dp))
                                    .background(Color(0x24EC4899))
                                    .border(1.dp, Color(0x66EC4899), RoundedCornerShape(9999.dp))
                                    .clickable { onPlayRadio(song) }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Radio, null, modifier = Modifier.size(13.dp), tint = Color(0xFFF472B6))
                                Spacer(modifier = Modifier.width(3.dp))
                                Text(
                                    "曲風電台",
                                    color = Color(0xFFF472B6),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    // Last chip, with a person icon, reporting to `onPlayArtistRadio`; like the
                    // other chips it is shown only when its own callback is non-null, independent
                    // of the others.
                    if (onPlayArtistRadio != null) {
                        Box(
                            modifier =
                                Modifier
                                    .clip(RoundedCornerShape(9999.dp))
                                    .background(Color(0x246366F1))
                                    .border(1.dp, Color(0x666366F1), RoundedCornerShape(9999.dp))
                                    .clickable { onPlayArtistRadio(song) }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Filled.Person, null, modifier = Modifier.size(13.dp), tint = Color(0xFFA5B4FC))
                                Spacer(modifier = Modifier.width(3.dp))
                                Text(
                                    "歌手電台",
                                    color = Color(0xFFA5B4FC),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
