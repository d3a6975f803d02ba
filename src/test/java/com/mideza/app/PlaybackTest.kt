package com.mideza.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import com.mideza.app.data.model.LyricsUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Playback through MusicService: the stub's streams, reports, radios, lyrics and the sleep timer. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest : AppTest() {
    private fun nowPlaying() = player().currentSong.value?.songId
    private fun queue() = player().queue.value.map { it.songId }

    /** Taps 晴天的約定 (mz01) on home and waits until its stream plays. */
    private fun playFromHome() {
        signIn()
        launch()
        waitForText("晴天的約定")
        tap("晴天的約定")
        waitUntil("mz01 playing") { nowPlaying() == "mz01" && player().isPlaying.value && player().getCurrentPosition() > 1f }
    }

    @Test
    fun tappedSongPlaysReportsItsStateAndTheNotificationOpensThePlayer() {
        playFromHome()
        assertTrue(miniPlayer().containsAll(listOf("晴天的約定", "林語")))
        waitUntil("the state reaching the stub") {
            synchronized(stub.state) { user.devices.values.any { it.songId == "mz01" && it.playing && it.queue.size > 1 } }
        }
        hostPause()
        showPlayer()
        assertNotNull(exact("林語"))
    }

    @Test
    fun skippingToAModeQueuesEndAppendsRecommendationsThenOffersToSetItAside() {
        signIn()
        launch()
        waitForText("一般探索模式")
        click("切換")
        waitForText("選擇情境模式")
        click("開車")
        waitForText("夜間行駛")
        click("夜間行駛")
        waitUntil("the mode's queue") { nowPlaying() == "mz02" && queue() == listOf("mz02", "mz03", "mz04", "mz16") }
        hostPause()
        showPlayer()
        tap("Next")
        waitUntil("mz03") { nowPlaying() == "mz03" }
        tap("Next")
        // Two songs left: recommendations from outside the mode's list are appended.
        waitUntil("recommendations appended") { nowPlaying() == "mz04" && queue().size > 4 }
        assertEquals(listOf("mz02", "mz03", "mz04", "mz16"), queue().take(4))
        assertTrue(synchronized(stub.state) { user.plays.count { it.manualSkip && it.mode == "driving" } == 2 })
        // The third skip in a row offers to set this list aside for the mode.
        tap("Next")
        waitForText("When you stop this list")
        assertTrue(synchronized(stub.state) { user.quarantine["driving/night"].orEmpty().containsAll(listOf("mz02", "mz16")) })
        tap("Cancel")
        waitUntil("the quarantine dismissed") { synchronized(stub.state) { "driving/night" !in user.quarantine } }
    }

    @Test
    fun artistRadioQueuesTheArtistFirst() {
        signIn()
        launch()
        waitForText("為您精選")
        tap("搜尋")
        type("搜尋歌曲或歌手", "Coffee Rain")
        tap("搜尋")
        waitForText("Ella Stone • Slow Mornings")
        @Suppress("UNCHECKED_CAST")
        val radio = synchronized(stub.state) { (stub.state.artistRadio(user, "Ella Stone", "mz05", null, 25)["results"] as List<Map<String, Any?>>).map { it["song_id"] } - "mz05" }
        tap("歌手電台")
        waitUntil("the radio") { ShadowToast.getTextOfLatestToast()?.endsWith("首歌曲！") == true }
        assertEquals("🎙️ 《Ella Stone》歌手電台已載入 ${radio.size + 1} 首歌曲！", ShadowToast.getTextOfLatestToast())
        // Recommendations may follow; the song and the radio's songs, its artist's first, lead.
        assertEquals("mz05", nowPlaying())
        assertEquals(listOf("mz05", "mz06"), queue().take(2))
        assertEquals(listOf("mz05") + radio, queue().take(radio.size + 1))
    }

    private fun bold(line: String): Boolean {
        val layout = mutableListOf<TextLayoutResult>()
        exact(line)!!.config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        return layout.first().layoutInput.style.fontWeight == FontWeight.Bold
    }

    @Test
    fun lyricsFollowTheSongSeekRematchAndSaveTheOffset() {
        playFromHome()
        hostPause()
        tap("動態歌詞")
        waitForText("沿著河岸慢慢走")
        // A tap on a line seeks there, and that line is highlighted.
        tap("風吹過你的笑容")
        waitUntil("the seek") { player().getCurrentPosition() in 10f..10.5f && player().currentLyricIndex.value == 2 }
        tap("重新比對")
        waitForText("晴天的約定（現場版）")
        tap("關閉")
        // The player's lyrics: shift them by half a second and save them for everyone.
        showPlayer()
        tap("歌詞")
        tap("校正時間")
        tap("+0.5s")
        // At 10 s the line shifted to 10.5 s is still ahead, so the one before it is highlighted.
        waitUntil("the shifted highlight") { bold("沿著河岸 慢慢走") && !bold("風吹過 你的笑容") }
        tap("💾 儲存至伺服器 (所有人生效)")
        waitUntil("the saved lyrics") {
            (player().lyrics.value as? LyricsUiState.Success)?.lyrics?.first()?.timeMs == 500L
        }
        assertTrue(synchronized(stub.state) { stub.state.lyrics("mz01").startsWith("[00:00.50]晴天的約定（現場版）") })
    }

    @Test
    fun sleepTimerPausesAtTheSongsEndOrAfterItsMinutes() {
        playFromHome()
        hostPause()
        showPlayer()
        tap("睡眠計時器")
        tap("播完當前歌曲關閉")
        tap("返回")
        // Near the end of mz01 (30 s): it stops once the next song begins.
        val session = service.get().sessions.first().player
        session.seekTo(27_000)
        tap("播放")
        waitUntil("the stop after mz01") { nowPlaying() != "mz01" && !player().isPlaying.value }
        assertTrue(!player().sleepTimerState.value.isActive)

        // 15 minutes, with the list repeating so the music would go on.
        showPlayer()
        tap("循環關閉")
        tap("睡眠計時器")
        tap("15 分鐘")
        tap("返回")
        tap("播放")
        waitUntil("playing") { player().isPlaying.value }
        repeat(14 * 60) { idle(1000) }
        assertTrue(player().isPlaying.value)
        repeat(70) { idle(1000) }
        assertTrue(!player().isPlaying.value && !player().sleepTimerState.value.isActive)
    }
}
