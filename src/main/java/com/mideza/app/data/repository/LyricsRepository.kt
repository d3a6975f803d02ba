/*
 * Loads time-synced lyrics for a song from the API, parses the text with LrcParser into LyricLine
 * lists, and keeps the results in an in-memory map keyed by song id. Reads go through getLyrics,
 * which serves the map unless asked to refresh and, when the request fails, falls back to a
 * bundled asset for ids containing "test" or "mock". Rematching and editing both drop the cached
 * entry before calling the server and store the new parse on success, so a later read sees the
 * server's latest lyrics. All work runs on the IO dispatcher, and getRawLyrics bypasses the map
 * entirely.
 */
package com.mideza.app.data.repository

import android.content.Context
import android.util.Log
import com.mideza.app.data.api.ApiService
import com.mideza.app.data.api.EditLyricsRequest
import com.mideza.app.data.api.EditLyricsResponse
import com.mideza.app.data.model.LyricLine
import com.mideza.app.util.LrcParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches and parses synced lyrics (LRC format) for a song.
 *
 * Parses the LRC text into a list of [LyricLine], cached in-memory per songId.
 */
class LyricsRepository(
    private val context: Context,
    private val api: ApiService,
) {
    /**
     * A concurrent map because calls may overlap on IO threads; a stored empty list means "no
     * lyrics" and is returned as a cache hit.
     */
    private val cache = java.util.concurrent.ConcurrentHashMap<String, List<LyricLine>>()

    suspend fun getLyrics(songId: String, forceRefresh: Boolean = false): List<LyricLine> =
        withContext(Dispatchers.IO) {
            if (forceRefresh) {
                cache.remove(songId)
            } else {
                cache[songId]?.let { 
                    Log.d("LyricsRepo", "Cache hit for songId: $songId")
                    return@withContext it 
                }
            }

            try {
                Log.d("LyricsRepo", "Fetching lyrics from API for songId: $songId")
                val lrc = api.getLyrics(songId).string()
                if (lrc.isEmpty()) {
                    Log.d("LyricsRepo", "API returned empty lyrics (no lyrics on server) for songId: $songId")
                    // Caching the empty result stops repeat requests, so only forceRefresh,
                    // rematchLyrics or editLyrics will ask the server again.
                    cache[songId] = emptyList()
                    return@withContext emptyList()
                }
                val parsed = LrcParser.parse(lrc)
                cache[songId] = parsed
                return@withContext parsed
            } catch (e: Exception) {
                // Failures are not cached, so the next call retries the API.
                Log.w("LyricsRepo", "Failed to fetch lyrics from API for songId: $songId", e)
            }

            // Fallback test asset for test or mock song IDs
            if (songId.contains("test", ignoreCase = true) || songId.contains("mock", ignoreCase = true)) {
                try {
                    val raw = context.assets.open("mock_lyrics.lrc").bufferedReader().use { it.readText() }
                    val parsed = LrcParser.parse(raw)
                    cache[songId] = parsed
                    return@withContext parsed
                } catch (e: Exception) {
                    Log.e("LyricsRepo", "Failed to load fallback assets mock_lyrics.lrc", e)
                }
            }

            // This empty result is not cached, so a later call retries.
            emptyList()
        }

    suspend fun rematchLyrics(songId: String): List<LyricLine> = withContext(Dispatchers.IO) {
        // Clear cache explicitly as we are rematching
        cache.remove(songId)
        try {
            Log.d("LyricsRepo", "Requesting server to rematch lyrics for songId: $songId")
            val lrc = api.rematchLyrics(songId).string()
            if (lrc.isEmpty()) {
                Log.d("LyricsRepo", "API returned empty lyrics (no lyrics on server) for songId: $songId")
                cache[songId] = emptyList()
                return@withContext emptyList()
            }
            val parsed = LrcParser.parse(lrc)
            cache[songId] = parsed
            parsed
        } catch (e: Exception) {
            // The entry removed above stays absent, so the next getLyrics call fetches again.
            Log.e("LyricsRepo", "Failed to rematch lyrics from API for songId: $songId", e)
            emptyList()
        }
    }

    suspend fun editLyrics(songId: String, lrcContent: String): EditLyricsResponse = withContext(Dispatchers.IO) {
        cache.remove(songId)
        // Nothing catches here, so network or server errors propagate to the caller.
        val response = api.editLyrics(songId, EditLyricsRequest(lrcContent))
        // When the response has no lyrics, the cache stays cleared and the next read refetches.
        if (!response.lyrics.isNullOrEmpty()) {
            val parsed = LrcParser.parse(response.lyrics)
            cache[songId] = parsed
        }
        response
    }

    suspend fun getRawLyrics(songId: String): String = withContext(Dispatchers.IO) {
        // Returns the unparsed text without caching it; a failure also yields an empty string, so
        // callers cannot tell it apart from a song without lyrics.
        try {
            api.getLyrics(songId).string()
        } catch (e: Exception) {
            ""
        }
    }
}
