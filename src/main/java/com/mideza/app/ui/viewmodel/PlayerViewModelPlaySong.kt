/*
 * Puts a song into the queue and starts it at startPositionSeconds through syncQueueToPlayer, then
 * starts state reporting and preloading. Without forceRecommend the existing queue is kept and the
 * song is only appended when absent. With it, the queue is replaced by the song followed by
 * fetched recommendations.
 */
package com.mideza.app.ui.viewmodel

import com.mideza.app.data.model.Song

internal suspend fun PlayerViewModel.playSongAndQueue(song: Song, forceRecommend: Boolean, startPositionSeconds: Float) {
    if (!forceRecommend) {
        if (_queue.value.isEmpty()) {
            _queue.value = listOf(song)
            syncQueueToPlayer(song.songId, startPositionSeconds)
            startStateReporting()
            checkAndPreload()
            return
        }
        // The match is by songId, so a song already queued is jumped to rather than added a second
        // time.
        if (_queue.value.any { it.songId == song.songId }) {
            syncQueueToPlayer(song.songId, startPositionSeconds)
            startStateReporting()
            checkAndPreload()
            return
        }
        _queue.value = _queue.value + song
        syncQueueToPlayer(song.songId, startPositionSeconds)
        startStateReporting()
        checkAndPreload()
        return
    }

    // 如果強制執行推薦模式，則替換並拉取推薦曲目
    val recommended = repository.getRecommendations(
        songId = song.songId,
        mode = currentMode.value,
        state = currentState.value,
        consecutiveSkips = consecutiveSkips,
        excludeIds = listOf(song.songId),
        contextId = currentContextId
    )

    // Any recommendation with the chosen song's id is dropped, so that song appears once, at index
    // 0.
    _queue.value = listOf(song) + recommended.filter { it.songId != song.songId }
    syncQueueToPlayer(song.songId, startPositionSeconds)
    startStateReporting()
    checkAndPreload()
}
