/*
 * Shows lyrics for a LyricsUiState below a control bar whose two toggles open either a
 * timing-offset panel or a font panel, never both at once. Every adjustment lives in local
 * remembered state. The offset rewrites each line's time before highlighting, scrolling and tap
 * reporting, while the font settings only change how lines are drawn. In the Success state the
 * list follows the highlighted line with animated scrolling, which pauses until three seconds
 * after the user stops dragging. Taps go back to the caller through callbacks for seeking,
 * retrying, rematching, saving the offset and closing.
 */
package com.mideza.app.ui.components

import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.data.model.LyricLine
import com.mideza.app.data.model.LyricsUiState
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min

/**
 * Stacks the control bar, the optional panels and the state-dependent lyrics area in one Column,
 * where the lyrics Box gets whatever height the bar and panels leave. currentIndex is the
 * highlighted line while no offset is set. positionMs is only used to recompute the highlight once
 * an offset is set; if it is null, currentIndex is used even with an offset.
 */
@Composable
fun LyricsView(
    uiState: LyricsUiState,
    currentIndex: Int,
    onLyricClick: (Long) -> Unit,
    onRetry: () -> Unit,
    onRematch: () -> Unit,
    onSaveOffset: ((Long) -> Unit)? = null, // 👈 可選的儲存回傳
    onClose: (() -> Unit)? = null,         // 👈 可選的關閉按鈕
    isDark: Boolean = true,
    modifier: Modifier = Modifier,
    positionMs: Long? = null
) {
    // 👈 本地狀態控管 UI
    var showOffsetPanel by remember { mutableStateOf(false) }
    // The two panel flags stay mutually exclusive because each toggle handler below clears the
    // other flag before flipping its own.
    var showStylePanel by remember { mutableStateOf(false) }
    // Starts at 0 and changes only through the chips. Because remember has no key, the value
    // survives changes of uiState, so a newly loaded lyrics result keeps the current offset until
    // it is reset.
    var offsetMs by remember { mutableLongStateOf(0L) }
    // Added to the 18 sp base size. The chips clamp it to -6..14, so lines range from 12 sp to 32
    // sp in 2 sp steps.
    var fontSizeOffset by remember { mutableFloatStateOf(0f) }
    // Indexes fontFamilies and fontNames together, which works only because both lists are in the
    // same order.
    var fontIndex by remember { mutableIntStateOf(0) }

    val fontFamilies = listOf(
        FontFamily.SansSerif,
        FontFamily.Serif,
        FontFamily.Monospace
    )
    val fontNames = listOf("預設無襯線", "襯線體", "等寬體")
    // Falls back to sans serif for an index outside the list, although the chips only ever assign
    // 0, 1 or 2.
    val fontFamily = if (fontIndex in fontFamilies.indices) fontFamilies[fontIndex] else FontFamily.SansSerif

    // Used for the icon tints and the close button, so an inactive control looks dimmer than the
    // primary-coloured active one.
    val textSecondaryColor = if (isDark) Color(0xAAFFFFFF) else Color(0xFF334155)

    Column(modifier = modifier.fillMaxSize()) {

        // ==========================================
        // 🚀 1. 頂部共用控制欄 (獨立於歌詞 Box 之上)
        // ==========================================
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 左側：時間與字型按鈕
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A first tap opens the offset panel and closes the style panel, and a second tap
                // closes it again.
                IconButton(onClick = { showStylePanel = false; showOffsetPanel = !showOffsetPanel }) {
                    Icon(
                        imageVector = Icons.Default.Timer,
                        contentDescription = "校正時間",
                        modifier = Modifier.size(22.dp),
                        tint = if (showOffsetPanel) MaterialTheme.colorScheme.primary else textSecondaryColor
                    )
                }
                IconButton(onClick = { showOffsetPanel = false; showStylePanel = !showStylePanel }) {
                    Icon(
                        imageVector = Icons.Default.TextFields,
                        contentDescription = "字型與字號",
                        modifier = Modifier.size(22.dp),
                        tint = if (showStylePanel) MaterialTheme.colorScheme.primary else textSecondaryColor
                    )
                }
            }

            // 右側：關閉按鈕 (有傳入此參數才顯示)
            if (onClose != null) {
                // The close button exists only when a callback is supplied, and it calls that
                // callback directly.
                IconButton(onClick = onClose) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "關閉歌詞",
                        modifier = Modifier.size(22.dp),
                        tint = textSecondaryColor
                    )
                }
            }
        }

        // ==========================================
        // 🚀 2. 展開版調整面板 (與頂部欄同在一個 Column，不會覆蓋歌詞)
        // ==========================================
        if (showOffsetPanel) {
            // Because it is laid out inside the Column, the panel pushes the lyrics area down
            // instead of covering it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0x331E1E2E))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("⏱️ 歌詞時間整體校正", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The chips move the offset by 100 or 500 ms with no bound. A negative offset
                    // makes every line appear earlier.
                    ChipBtn("-0.5s", isDark = isDark) { offsetMs -= 500L }
                    ChipBtn("-0.1s", isDark = isDark) { offsetMs -= 100L }
                    // Shown in seconds with a sign and one decimal. For example, -600 ms gives
                    // "-0.6s" and 0 gives "+0.0s".
                    Text(
                        text = String.format(Locale.US, "%+.1fs", offsetMs / 1000f),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    ChipBtn("+0.1s", isDark = isDark) { offsetMs += 100L }
                    ChipBtn("+0.5s", isDark = isDark) { offsetMs += 500L }
                    // isDark is not passed here, but the warning colours in ChipBtn do not depend
                    // on it.
                    ChipBtn("重置", isWarning = true) { offsetMs = 0L }
                }
                // The save row appears only when the caller supplies onSaveOffset.
                if (onSaveOffset != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.9f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.primary)
                            .clickable {
                                // Sends the current local offset and then closes the panel.
                                // offsetMs itself is kept, so the shifted times stay in effect on
                                // screen.
                                onSaveOffset(offsetMs)
                                showOffsetPanel = false
                            }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("💾 儲存至伺服器 (所有人生效)", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        if (showStylePanel) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0x331E1E2E))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("🔤 字體大小與系統字型", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("字號：", color = Color(0xBBFFFFFF), fontSize = 13.sp)
                    // Each tap subtracts 2 sp, and max stops at -6. From -4 a tap gives -6, and
                    // further taps leave it at -6 (12 sp).
                    ChipBtn("A-", isDark = isDark) { fontSizeOffset = max(-6f, fontSizeOffset - 2f) }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Shows the resulting size as whole sp. For example, an offset of 4 shows
                    // "22sp".
                    Text("${(18f + fontSizeOffset).toInt()}sp", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.width(8.dp))
                    // min stops the offset at 14, so the largest size is 32 sp.
                    ChipBtn("A+", isDark = isDark) { fontSizeOffset = min(14f, fontSizeOffset + 2f) }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One chip per font name. The chip whose index matches fontIndex is drawn as
                    // active, and tapping a chip selects that family.
                    fontNames.forEachIndexed { index, name ->
                        ChipBtn(name, isActive = fontIndex == index, isDark = isDark) { fontIndex = index }
                    }
                }
            }
        }

        // ==========================================
        // 🚀 3. 歌詞顯示區塊 (包在 Box 裡面填滿剩餘空間)
        // ==========================================
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // In the Error and Empty states, and for a Success state with no lines, the whole area
            // becomes tappable and calls onRetry.
            when (uiState) {
                is LyricsUiState.Loading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                            Spacer(modifier = Modifier.height(16.dp))
                            Text("正在搜尋合適的歌詞...", color = Color.Gray, fontSize = 14.sp)
                        }
                    }
                }
                is LyricsUiState.Error -> {
                    Box(
                        modifier = Modifier.fillMaxSize().clickable { onRetry() },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("暫時與歌詞失去連線", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f), fontSize = 18.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                            Spacer(modifier = Modifier.height(8.dp))
                            Text("輕觸螢幕嘗試重新連線", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Normal, textAlign = TextAlign.Center)
                        }
                    }
                }
                is LyricsUiState.Empty -> {
                    Box(
                        modifier = Modifier.fillMaxSize().clickable { onRetry() },
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("暫無歌詞", color = Color.Gray, fontSize = 16.sp, textAlign = TextAlign.Center)
                            Spacer(modifier = Modifier.height(12.dp))
                            Text("輕觸螢幕嘗試重新整理", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, textAlign = TextAlign.Center)
                        }
                    }
                }
                is LyricsUiState.Success -> {
                    val lyrics = uiState.lyrics
                    // A Success state with no lines gets the same prompt as the Empty state, minus
                    // the explicit centered text alignment.
                    if (lyrics.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxSize().clickable { onRetry() },
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                modifier = Modifier.padding(24.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text("暫無歌詞", color = Color.Gray, fontSize = 16.sp)
                                Spacer(modifier = Modifier.height(12.dp))
                                Text("輕觸螢幕嘗試重新整理", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                            }
                        }
                    } else {
                        // 注入使用者手動校正的偏差
                        val displayLyrics = if (offsetMs != 0L) {
                            // Each time is shifted and clamped at 0. With -500 ms, a line at 300
                            // ms becomes 0 and one at 2000 ms becomes 1500, so several early lines
                            // can end up sharing time 0.
                            lyrics.map { LyricLine(maxOf(0L, it.timeMs + offsetMs), it.text) }
                        } else {
                            lyrics
                        }
                        // With an offset the highlight follows the shifted times, as the view-model
                        // does for the unshifted ones.
                        val shownIndex = if (offsetMs != 0L && positionMs != null) {
                            // Picks the last line whose shifted time is at or before the position.
                            // With shifted times 0, 1500, 4000 and a position of 2000, this gives
                            // index 1. Before the first line, indexOfLast returns -1, which is
                            // raised to 0, so the first line is highlighted.
                            displayLyrics.indexOfLast { it.timeMs <= positionMs }.coerceAtLeast(0)
                        } else currentIndex

                        // The list state and the drag flag below are remembered inside the Success
                        // branch, so both start fresh whenever the state leaves Success and
                        // returns.
                        val listState = rememberLazyListState()

                        // Becomes true while the list's interaction source reports an ongoing
                        // drag.
                        val isDragged by listState.interactionSource.collectIsDraggedAsState()
                        var userScrolledRecently by remember { mutableStateOf(false) }

                        // Keyed on isDragged, so starting a new drag cancels a pending delay. The
                        // flag therefore clears only three seconds after the last drag has ended.
                        LaunchedEffect(isDragged) {
                            if (isDragged) {
                                userScrolledRecently = true
                            } else {
                                delay(3000L)
                                userScrolledRecently = false
                            }
                        }

                        // Orientation selects how far below the top edge the current line should
                        // settle.
                        val configuration = LocalConfiguration.current
                        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                        // Landscape uses a smaller gap (48 dp against 120 dp), since the list is
                        // shorter there.
                        val centerOffset = if (isLandscape) 48.dp else 120.dp
                        // Converted to whole pixels because animateScrollToItem takes its scroll
                        // offset in pixels.
                        val centerOffsetPx = with(LocalDensity.current) { centerOffset.roundToPx() }

                        // 🎯 使用者最近未手動捲動時，自動捲動至目前歌詞
                        LaunchedEffect(shownIndex, userScrolledRecently, isLandscape, displayLyrics.size) {
                            // The keys restart the scroll when the highlight moves, when the
                            // post-drag pause ends, on rotation and when the line count changes.
                            // The bounds check skips an index that no longer fits a shorter list,
                            // and no scroll happens while the user has scrolled recently.
                            if (shownIndex >= 0 && shownIndex < displayLyrics.size && !userScrolledRecently) {
                                // A negative scroll offset leaves centerOffsetPx of space above
                                // the target item, so the current line sits below the top edge
                                // rather than touching it.
                                listState.animateScrollToItem(maxOf(0, shownIndex), -centerOffsetPx)
                            }
                        }

                        // The 280 dp bottom padding gives the last lines enough room to scroll up
                        // into the same position as the others.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(top = 16.dp, bottom = 280.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // A tap reports the line's displayed time, which already includes any
                            // offset, to onLyricClick.
                            itemsIndexed(displayLyrics) { index, line ->
                                val isCurrent = index == shownIndex
                                // Each item animates its own alpha, so lines fade between 0.5 and
                                // 1 as the highlight moves instead of switching abruptly.
                                val lineAlpha by animateFloatAsState(
                                    targetValue = if (isCurrent) 1f else 0.5f,
                                    label = "lyricAlpha"
                                )
                                Text(
                                    text = line.text,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onLyricClick(line.timeMs) }
                                        .padding(horizontal = 24.dp, vertical = 8.dp)
                                        .alpha(lineAlpha),
                                    color = if (isCurrent) MaterialTheme.colorScheme.primary else if (isDark) Color.White else Color.Black,
                                    fontSize = (18f + fontSizeOffset).sp,
                                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                                    fontFamily = fontFamily,
                                    textAlign = TextAlign.Center
                                )
                            }

                            // 歌詞對錯重新匹配按鈕
                            item {
                                // This item always follows the last lyric line, so the rematch
                                // prompt is reached only by scrolling to the end.
                                Spacer(modifier = Modifier.height(24.dp))
                                val btnTextColor = if (isDark) Color(0x66FFFFFF) else Color(0xFF64748B)
                                // Tapping the prompt calls onRematch. The padding sits inside
                                // clickable, so the whole padded area responds to taps.
                                Text(
                                    text = "歌詞好像不對？輕觸重新比對",
                                    modifier = Modifier
                                        .clickable { onRematch() }
                                        .padding(horizontal = 24.dp, vertical = 12.dp),
                                    color = btnTextColor,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Normal,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }
    } // Column 結尾
}

/**
 * Draws a small rounded pill button for the panels. The colours follow a priority order: isActive
 * overrides isWarning, which overrides the isDark default. The warning colours are the same in
 * both themes.
 */
@Composable
private fun ChipBtn(
    text: String,
    isActive: Boolean = false,
    isWarning: Boolean = false,
    isDark: Boolean = true,
    onClick: () -> Unit
) {
    // An active chip takes the theme's primary colour, which is how the selected font stands out
    // from the others.
    val bgColor = when {
        isActive -> MaterialTheme.colorScheme.primary
        isWarning -> Color(0x33EF4444)
        else -> if (isDark) Color(0x22FFFFFF) else Color(0xFFE2E8F0)
    }
    val textColor = when {
        isActive -> Color.White
        isWarning -> Color(0xFFFCA5A5)
        else -> if (isDark) Color(0xEEFFFFFF) else Color(0xFF1E293B)
    }

    // Clipping comes before background and clickable, so both the fill and the touch feedback
    // follow the rounded shape. The inner padding enlarges the tappable area around the label.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
