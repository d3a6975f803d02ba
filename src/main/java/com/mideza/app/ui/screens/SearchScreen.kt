package com.mideza.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mideza.app.R
import com.mideza.app.data.model.DuplicateSongItem
import com.mideza.app.data.model.Song
import com.mideza.app.data.model.TargetSongInfo
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaTextMuted
import com.mideza.app.ui.viewmodel.SearchViewModel

/**
 * 搜尋畫面：關鍵字與擴展搜尋、搜尋紀錄、結果列表，以及聽歌識曲入口。
 * onPlaySong and onPlayFromSearch make the same call in MainActivity; a tapped result uses the
 * latter.
 */
@Composable
fun SearchScreen(
    viewModel: SearchViewModel,
    onPlaySong: (Song) -> Unit,
    onShareSong: (Song) -> Unit,
    onInsertNext: (Song) -> Unit,
    onAddToQueue: (Song) -> Unit,
    onPlayFromSearch: (Song) -> Unit,
    onStartRadio: (Song) -> Unit,
    onOpenRecognition: () -> Unit,
    onTriggerDuplicateWarning: (TargetSongInfo, List<DuplicateSongItem>) -> Unit,
) {
    val query by viewModel.query.collectAsState()
    val results by viewModel.results.collectAsState()
    val hasSearched by viewModel.hasSearched.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val history by viewModel.searchHistory.collectAsState()
    val likedSongIdsState = viewModel.likedSongIds.collectAsState()
    val listState = rememberLazyListState()

    // Each new result list starts from its top.
    LaunchedEffect(results) {
        if (results.isNotEmpty()) SearchScrollToTop(listState)(this)
    }

    val runSearch: (String) -> Unit = { q ->
        viewModel.query.value = q
        viewModel.search(q.trim())
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(top = 12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = {
                    viewModel.query.value = it
                    viewModel.onQueryChanged()
                },
                modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.search_placeholder)) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        IconButton(onClick = {
                            viewModel.query.value = ""
                            viewModel.onQueryChanged()
                        }) { Icon(Icons.Default.Close, "清除") }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { if (query.isNotBlank()) runSearch(query) })
            )
            // 聽歌識曲：MainActivity opens the recognition sheet through this callback.
            IconButton(onClick = onOpenRecognition) {
                Icon(Icons.Default.Mic, stringResource(R.string.recognize_title), tint = MidezaPrimary)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = { runSearch(query) },
                enabled = query.isNotBlank() && !isLoading,
                colors = ButtonDefaults.buttonColors(containerColor = MidezaPrimary, contentColor = Color.White)
            ) { Text(stringResource(R.string.search_button)) }
            // Extended search adds its matches to the results already shown.
            OutlinedButton(
                onClick = { viewModel.extendedSearch(query.trim()) },
                enabled = query.isNotBlank() && !isLoading
            ) { Text(stringResource(R.string.search_extended_button)) }
        }

        when {
            isLoading && results.isEmpty() -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MidezaPrimary)
            }
            hasSearched && results.isEmpty() -> Text(
                "找不到相關歌曲，試試擴展搜尋",
                modifier = Modifier.padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            !hasSearched && results.isEmpty() && history.isNotEmpty() -> Column(Modifier.padding(horizontal = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "搜尋紀錄",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                    )
                    TextButton(onClick = { viewModel.clearAllHistory() }) { Text("清除全部") }
                }
                history.forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { runSearch(item) }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.History, null, Modifier.size(18.dp), tint = MidezaTextMuted)
                        Text(item, modifier = Modifier.weight(1f).padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.onSurface)
                        IconButton(onClick = { viewModel.removeHistoryItem(item) }) {
                            Icon(Icons.Default.Close, "移除 $item", Modifier.size(18.dp), tint = MidezaTextMuted)
                        }
                    }
                }
            }
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 220.dp)
        ) {
            // Both radio chips start the artist radio, the one radio the player offers.
            items(
                count = results.size,
                key = SearchItemKeyFunction({ it.songId }, results),
                contentType = SearchItemContentTypeFunction(SearchItemNullFunction, results),
                itemContent = SearchItemContent(
                    items = results,
                    onSongClick = onPlayFromSearch,
                    viewModel = viewModel,
                    onDuplicateWarning = onTriggerDuplicateWarning,
                    onPlayRadio = onStartRadio,
                    onPlayArtistRadio = onStartRadio,
                    onShareSong = onShareSong,
                    onInsertNext = onInsertNext,
                    onAddToQueueEnd = onAddToQueue,
                    likedSongIdsState = likedSongIdsState
                ).content
            )
        }
    }
}
