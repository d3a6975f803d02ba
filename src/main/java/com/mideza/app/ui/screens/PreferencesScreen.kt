/*
 * Renders a preferences editor that loads the user's saved preference record through the view
 * model, copies each list into local Compose state, lets the user toggle chips and add or remove
 * blocked artist names, and sends all six lists back on save. Stored values are mapped to option
 * ids with normalizeToIds before display, so chips recognise aliases and labels as well as ids.
 * Loading runs once via viewModel.load, and the local selections are rebuilt whenever the
 * preferences flow emits a new value. Save outcomes arrive through saveResult, are shown as a
 * snackbar, and are then cleared so that a later outcome triggers again.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mideza.app.ui.theme.LiquidGlassCard
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaPrimaryLight
import com.mideza.app.ui.theme.MidezaTextPrimary
import com.mideza.app.ui.theme.MidezaTextSecondary
import com.mideza.app.ui.viewmodel.PreferencesViewModel

/**
 * 偏好設定畫面：設定偏好與排除的語系、曲風、年代，以及屏蔽的歌手。
 */
@Composable
fun PreferencesScreen(
    viewModel: PreferencesViewModel,
    onBack: () -> Unit
) {
    // Each flow is read with collectAsState, so every emission recomposes the screen. preferences
    // may be null before loading finishes, and the selection state below treats that as empty
    // lists.
    val preferences by viewModel.preferences.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isSaving by viewModel.isSaving.collectAsState()
    val saveResult by viewModel.saveResult.collectAsState()
    // Remembered so the same host survives recomposition; the save-result effect below shows its
    // messages through it.
    val snackbarHostState = remember { SnackbarHostState() }

    // 選項列表
    val languageOptions = remember {
        // Language choices shared by the preferred and excluded language sections; remember keeps
        // one list instance across recompositions. The alias lists let normalizeToIds map stored
        // values such as "國語" or "中文" to the id "zh".
        listOf(
            PrefOption("zh", "華語", "🇨🇳", listOf("華語", "國語", "中文", "zh")),
            PrefOption("nan", "台語", "🇹🇼", listOf("台語", "閩南語", "nan")),
            PrefOption("yue", "粵語", "🇭🇰", listOf("粵語", "廣東話", "yue")),
            PrefOption("en", "西洋", "🇺🇸", listOf("西洋", "英語", "英文", "en")),
            PrefOption("ja", "日語", "🇯🇵", listOf("日語", "日文", "ja")),
            PrefOption("ko", "韓語", "🇰🇷", listOf("韓語", "韓文", "ko")),
            PrefOption("vi", "越南語", "🇻🇳", listOf("越南語", "vi")),
            PrefOption("th", "泰語", "🇹🇭", listOf("泰語", "th")),
            PrefOption("es", "西班牙語", "🇪🇸", listOf("西班牙語", "es")),
            PrefOption("fr", "法語", "🇫🇷", listOf("法語", "fr")),
            PrefOption("de", "德語", "🇩🇪", listOf("德語", "de")),
            PrefOption("pt", "葡萄牙語", "🇧🇷", listOf("葡萄牙語", "pt")),
            PrefOption("id", "印尼語", "🇮🇩", listOf("印尼語", "id")),
            PrefOption("hi", "印度語", "🇮🇳", listOf("印度語", "hi")),
            PrefOption("ru", "俄語", "🇷🇺", listOf("俄語", "ru")),
            PrefOption("ar", "阿拉伯語", "🇸🇦", listOf("阿拉伯語", "ar"))
        )
    }
    // Genre choices used by both the preferred and excluded genre sections, so an id means the
    // same genre in either list.
    val genreOptions = remember {
        listOf(
            PrefOption("pop", "流行", "🎵", listOf("流行", "pop")),
            PrefOption("rock", "搖滾", "🎸", listOf("搖滾", "rock")),
            PrefOption("electronic", "電子/EDM", "🎛️", listOf("電子", "electronic", "edm")),
            PrefOption("hiphop", "嘻哈", "🎤", listOf("嘻哈", "hiphop", "rap")),
            PrefOption("rnb", "R&B", "🎶", listOf("R&B", "rnb", "r&b")),
            PrefOption("jazz", "爵士", "🎷", listOf("爵士", "jazz")),
            PrefOption("classical", "古典", "🎼", listOf("古典", "classical")),
            PrefOption("folk", "民謠", "🪕", listOf("民謠", "folk")),
            PrefOption("metal", "重金屬", "⚡", listOf("金屬", "重金屬", "metal")),
            PrefOption("indie", "獨立音樂", "🎧", listOf("獨立音樂", "indie", "song"))
        )
    }
    // Era choices. Several decade strings are aliases of "retro", so a stored "90年代" normalizes to
    // the id "retro" and lights that chip.
    val eraOptions = remember {
        listOf(
            PrefOption("current", "當代熱門", "🔥", listOf("當代熱門", "2020年代", "current")),
            PrefOption("retro", "懷舊經典", "📻", listOf("懷舊經典", "2010年代", "2000年代", "90年代", "80年代", "retro")),
            PrefOption("latest", "最新發行", "✨", listOf("最新發行", "latest"))
        )
    }

    // preferences 變更時重新初始化所有選取狀態
    val selectedLanguages = remember(preferences) {
        // Keyed on preferences, so any unsaved chip edits are replaced by the stored values
        // whenever a new record arrives. normalizeToIds compares each raw string
        // case-insensitively with id, label and aliases: ["EN", "華語", "zh"] becomes {"en", "zh"},
        // and the duplicate collapses in the set. A value that matches no option, such as "kpop",
        // is kept as is, so it has no chip but is still sent back on save.
        mutableStateOf(normalizeToIds(preferences?.preferredLanguages ?: emptyList(), languageOptions))
    }
    val selectedGenres = remember(preferences) {
        // Uses the same normalization against the genre options; a null record yields an empty
        // set.
        mutableStateOf(normalizeToIds(preferences?.preferredGenres ?: emptyList(), genreOptions))
    }
    val selectedEras = remember(preferences) {
        // Era selection is normalized the same way, and several era chips may be selected at once.
        mutableStateOf(normalizeToIds(preferences?.preferredEras ?: emptyList(), eraOptions))
    }
    val dislikedArtists = remember(preferences) {
        // Artist names are kept as raw strings with no normalization because they are free text,
        // not option ids. The list keeps insertion order for the chip row.
        mutableStateOf(preferences?.dislikedArtists ?: emptyList<String>())
    }
    val dislikedGenres = remember(preferences) {
        // Excluded genres use the same options as the preferred section but live in a separate
        // set, so a toggle in one section never changes the other.
        mutableStateOf(normalizeToIds(preferences?.dislikedGenres ?: emptyList(), genreOptions))
    }
    val dislikedLanguages = remember(preferences) {
        // Excluded languages are normalized like preferred languages and kept in their own set.
        mutableStateOf(normalizeToIds(preferences?.dislikedLanguages ?: emptyList(), languageOptions))
    }
    // Not keyed on preferences, so text typed into the artist field survives a reload of the
    // record.
    val artistInput = remember { mutableStateOf("") }

    // Keyed on Unit, so load runs once when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.load() }
    // 儲存結果提示
    LaunchedEffect(saveResult) {
        // saveResult is null when there is nothing to report; true and false choose the success or
        // failure message.
        saveResult?.let { ok ->
            snackbarHostState.showSnackbar(
                if (ok) "✅ 偏好設定已儲存" else "❌ 儲存失敗，請重試",
                duration = SnackbarDuration.Short
            )
            // Runs after showSnackbar returns, which is after the short snackbar is dismissed or
            // times out. The reset to null is needed because a StateFlow does not re-emit an equal
            // value, so two successful saves in a row would otherwise restart this effect only
            // once.
            viewModel.clearSaveResult()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("偏好設定") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back button calls only onBack; this screen does not save anything on
                        // the way out.
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    if (isSaving) {
                        // While a save is in flight, the spinner takes the place of the save
                        // button, so the button cannot be pressed again until isSaving turns
                        // false.
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp).padding(end = 8.dp),
                            color = MidezaPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // Sends the current local state of all six lists. The Set-backed
                        // selections are converted with toList, and the artist list is already a
                        // List, so it is passed directly.
                        Button(
                            onClick = {
                                viewModel.save(
                                    preferredGenres = selectedGenres.value.toList(),
                                    preferredLanguages = selectedLanguages.value.toList(),
                                    preferredEras = selectedEras.value.toList(),
                                    dislikedArtists = dislikedArtists.value,
                                    dislikedGenres = dislikedGenres.value.toList(),
                                    dislikedLanguages = dislikedLanguages.value.toList()
                                )
                            },
                            modifier = Modifier.padding(end = 8.dp),
                            shape = RoundedCornerShape(20.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MidezaPrimary,
                                contentColor = Color.White
                            )
                        ) {
                            Text("儲存")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        if (isLoading) {
            // While loading, only a centred spinner is shown inside the scaffold padding.
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = MidezaPrimary)
            }
            // Returns from the content lambda, so the form below is not composed during loading.
            // The top bar sits outside this lambda and is still shown.
            return@Scaffold
        }

        // The order of modifiers matters here. The scaffold padding comes before verticalScroll,
        // so the content scrolls inside the area the top bar leaves free. The 16/12 dp padding
        // comes after it and scrolls with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // ── 偏好語系（正向）───────────────────────────────────────
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    PrefsSectionHeader(
                        icon = Icons.Default.Favorite,
                        title = "偏好語系",
                        subtitle = "推薦將優先播放這些語系的音樂",
                        iconColor = MidezaPrimaryLight
                    )
                    Spacer(Modifier.height(12.dp))
                    // Each toggle assigns a new set built with minus or plus instead of mutating
                    // the old one, so the MutableState sees a new value and recomposes. Tapping
                    // "zh" when the set is {"zh","en"} gives {"en"}, and tapping it again gives
                    // {"en","zh"}.
                    FlowChips(
                        options = languageOptions,
                        selected = selectedLanguages.value,
                        onToggle = { id ->
                            selectedLanguages.value =
                                if (id in selectedLanguages.value) selectedLanguages.value - id
                                else selectedLanguages.value + id
                        },
                        selectedColor = MidezaPrimary
                    )
                }
            }

            // ── 偏好曲風（正向）───────────────────────────────────────
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    PrefsSectionHeader(
                        icon = Icons.Default.MusicNote,
                        title = "偏好曲風",
                        subtitle = "推薦系統會更頻繁播放這些類型",
                        iconColor = MidezaPrimaryLight
                    )
                    Spacer(Modifier.height(12.dp))
                    // Uses the same toggle pattern over the genre set.
                    FlowChips(
                        options = genreOptions,
                        selected = selectedGenres.value,
                        onToggle = { id ->
                            selectedGenres.value =
                                if (id in selectedGenres.value) selectedGenres.value - id
                                else selectedGenres.value + id
                        },
                        selectedColor = MidezaPrimary
                    )
                }
            }

            // ── 偏好年代（正向）───────────────────────────────────────
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    PrefsSectionHeader(
                        icon = Icons.Default.DateRange,
                        title = "偏好年代",
                        subtitle = "讓推薦更貼近您喜愛的時代",
                        iconColor = MidezaPrimaryLight
                    )
                    Spacer(Modifier.height(12.dp))
                    // Uses the same toggle pattern over the era set.
                    FlowChips(
                        options = eraOptions,
                        selected = selectedEras.value,
                        onToggle = { id ->
                            selectedEras.value =
                                if (id in selectedEras.value) selectedEras.value - id
                                else selectedEras.value + id
                        },
                        selectedColor = MidezaPrimary
                    )
                }
            }

            // ── 排除語系（負向）───────────────────────────────────────
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // The negative sections use DislikeColor for the header icon and for selected
                    // chips, which sets them apart from the preferred sections drawn with
                    // MidezaPrimary.
                    PrefsSectionHeader(
                        icon = Icons.Default.Block,
                        title = "排除語系",
                        subtitle = "系統不會推播這些語系的音樂",
                        iconColor = DislikeColor
                    )
                    Spacer(Modifier.height(12.dp))
                    // Toggles the excluded-language set. Because the two sets are independent, the
                    // same id can be selected here and in the preferred section.
                    FlowChips(
                        options = languageOptions,
                        selected = dislikedLanguages.value,
                        onToggle = { id ->
                            dislikedLanguages.value =
                                if (id in dislikedLanguages.value) dislikedLanguages.value - id
                                else dislikedLanguages.value + id
                        },
                        selectedColor = DislikeColor
                    )
                }
            }

            // ── 排除曲風（負向）───────────────────────────────────────
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    PrefsSectionHeader(
                        icon = Icons.Default.Block,
                        title = "排除曲風",
                        subtitle = "系統不會推播這些曲風的音樂",
                        iconColor = DislikeColor
                    )
                    Spacer(Modifier.height(12.dp))
                    // Uses the same toggle pattern over the excluded-genre set.
                    FlowChips(
                        options = genreOptions,
                        selected = dislikedGenres.value,
                        onToggle = { id ->
                            dislikedGenres.value =
                                if (id in dislikedGenres.value) dislikedGenres.value - id
                                else dislikedGenres.value + id
                        },
                        selectedColor = DislikeColor
                    )
                }
            }

            // ── 排除歌手（負向，自由輸入）─────────────────────────────
            LiquidGlassCard(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    PrefsSectionHeader(
                        icon = Icons.Default.Block,
                        title = "屏蔽歌手",
                        subtitle = "輸入不喜歡的歌手名稱，系統將不再推薦其作品",
                        iconColor = DislikeColor
                    )
                    Spacer(Modifier.height(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the text field whatever width is left in the row
                            // after the fixed 48 dp add button and its 8 dp spacer.
                            OutlinedTextField(
                                value = artistInput.value,
                                onValueChange = { artistInput.value = it },
                                placeholder = { Text("輸入歌手名稱") },
                                singleLine = true,
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(12.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = MidezaTextPrimary,
                                    unfocusedTextColor = MidezaTextPrimary,
                                    cursorColor = MidezaPrimary,
                                    focusedBorderColor = MidezaPrimary,
                                    unfocusedBorderColor = Color.White.copy(alpha = 0.2f)
                                )
                            )
                            Spacer(Modifier.width(8.dp))
                            // Adds the trimmed name only if it is not blank and not already in the
                            // list. The match is exact and case-sensitive, so "  Foo " is stored
                            // as "Foo", while "foo" would still be added next to "Foo". When
                            // nothing is added, the input is left as typed.
                            IconButton(
                                onClick = {
                                    val name = artistInput.value.trim()
                                    if (name.isNotBlank() && name !in dislikedArtists.value) {
                                        dislikedArtists.value = dislikedArtists.value + name
                                        // Cleared only after a successful add, ready for the next
                                        // name.
                                        artistInput.value = ""
                                    }
                                },
                                modifier = Modifier
                                    .size(48.dp)
                                    .clip(CircleShape)
                                    .background(MidezaPrimary)
                            ) {
                                Icon(Icons.Default.Add, contentDescription = "新增", tint = Color.White)
                            }
                        }

                        // The chip row is composed only when at least one artist is blocked.
                        if (dislikedArtists.value.isNotEmpty()) {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                modifier = Modifier.padding(top = 4.dp)
                            ) {
                                // Draws one removable chip per blocked name, in the order the
                                // names were added or loaded.
                                dislikedArtists.value.forEach { artist ->
                                    Surface(
                                        shape = RoundedCornerShape(20.dp),
                                        color = DislikeColor.copy(alpha = 0.18f),
                                        border = BorderStroke(1.dp, DislikeColor.copy(alpha = 0.5f))
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(start = 12.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Text(
                                                text = artist,
                                                color = Color(0xFFEF9090),
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Medium
                                            )
                                            Spacer(Modifier.width(4.dp))
                                            Icon(
                                                Icons.Default.Close,
                                                contentDescription = "移除",
                                                tint = DislikeColor,
                                                modifier = Modifier
                                                    .size(16.dp)
                                                    .clickable {
                                                        // filter removes every entry equal to this name, so
                                                        // duplicates that came from the stored record
                                                        // disappear together.
                                                        dislikedArtists.value =
                                                            dislikedArtists.value.filter { it != artist }
                                                    }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Adds extra space at the bottom of the scrolled column, beyond the spacedBy gap.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ==================== 元件 ====================

@Composable
private fun PrefsSectionHeader(
    icon: ImageVector,
    title: String,
    subtitle: String,
    iconColor: Color
) {
    // Header row shared by all six sections: a 20 dp icon tinted per section, then a bold title
    // above a smaller subtitle in theme surface colours. The icon's contentDescription is null, so
    // accessibility services read only the two text lines.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Column {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/**
 * Draws one clickable pill per option and leaves the selected set to the caller. A tap only
 * reports the option id through onToggle, and the pill's look changes once the caller passes back
 * an updated set. Selected pills use selectedColor for fill, border and text at different alphas;
 * unselected pills use faint white and the secondary text colour.
 */
@Composable
private fun FlowChips(
    options: List<PrefOption>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    selectedColor: Color
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Pills follow the order of the options list, not the selected set, so ids in selected
        // that match no option are simply not drawn.
        options.forEach { opt ->
            val isSelected = opt.id in selected
            Surface(
                modifier = Modifier.clickable { onToggle(opt.id) },
                shape = RoundedCornerShape(20.dp),
                color = if (isSelected) selectedColor.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f),
                border = BorderStroke(
                    1.dp,
                    if (isSelected) selectedColor.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.15f)
                )
            ) {
                // The emoji prefix is added only when it is not blank, so an option without one
                // shows just its label.
                val label = if (opt.emoji.isNotBlank()) "${opt.emoji} ${opt.label}" else opt.label
                Text(
                    text = label,
                    color = if (isSelected) selectedColor else MidezaTextSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp)
                )
            }
        }
    }
}

/**
 * 將後端欄位值正規化為 option id：不分大小寫比對 id、label 與 aliases，找不到對應選項時保留原值。
 */
private fun normalizeToIds(raw: List<String>, options: List<PrefOption>): Set<String> =
    raw.mapNotNull { v ->
        options.find { o ->
            o.id.equals(v, ignoreCase = true) ||
                o.label.equals(v, ignoreCase = true) ||
                o.aliases.any { it.equals(v, ignoreCase = true) }
        }?.id ?: v
    }.toSet()

/**
 * Tint shared by the excluded sections' icons, the selected excluded chips, and the blocked-artist
 * chips with their remove icons.
 */
private val DislikeColor = Color(0xFFEF5350)
