package com.mideza.app

import android.Manifest
import android.content.pm.PackageManager
import com.mideza.stub.ShadowMicrophone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Song recognition from the search screen's microphone entry, with the microphone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophone::class])
class RecognitionTest : AppTest() {
    /** [seconds] of a catalogue song's audio, as the microphone would hear it playing. */
    private fun songClip(songId: String, seconds: Int = 8) = ShadowMicrophone.cut(stub.songWav(songId)!!, 5, seconds)

    private fun openRecognition() {
        click("搜尋")
        click("聽歌識曲")
        waitForText("輕觸開始辨識")
    }

    /** Records for the app's 10 s, then waits for the answer. */
    private fun listen() {
        waitForText("正在聆聽")
        idle(10_000)
        waitUntil("the recognition answer") { node("正在聆聽") == null && node("正在比對") == null }
    }

    /** The player's queue (song ids) and the current song. */
    private fun queue() = player().queue.value.map { it.songId }
    private fun nowPlaying() = player().currentSong.value?.songId

    @Test
    fun catalogueSongIsRecognizedThenLikedQueuedNextAndPlayed() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMicrophone.sound = songClip("mz16")
        launch()
        waitForText("熱門排行")
        openRecognition()
        tap("輕觸開始辨識")
        listen()
        // The match, its other versions (same title) and, below, the history.
        waitUntil("the match and the history") { texts().containsAll(listOf("Midnight Drive", "Kai Rivers", "Retro Roads", "其他版本", "The Neon Lines", "最近辨識")) }
        assertEquals(listOf("mz16"), user.recognitions.map { it.songId })

        tap("收藏")
        waitUntil("the like stored") { synchronized(stub.state) { user.liked("mz16") } }

        // Nothing is playing yet, so the song queued next starts a queue of its own.
        tap("下一首播放")
        assertEquals("mz16", nowPlaying())
        idle()
        assertEquals("已設為下一首播放", ShadowToast.getTextOfLatestToast())
        waitUntil("a queue started from Midnight Drive") { queue().firstOrNull() == "mz16" }

        tap("播放")
        assertEquals("mz16", nowPlaying())
        idle()
        assertNull(node("下一首播放"))
    }

    @Test
    fun unknownSoundShowsNoMatchAndRetryRecognizes() {
        signIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMicrophone.sound = ShadowMicrophone.noise(10)
        launch()
        waitForText("熱門排行")
        openRecognition()
        tap("輕觸開始辨識")
        listen()
        waitForText("找不到相符的歌曲")
        assertTrue(user.recognitions.isEmpty())

        ShadowMicrophone.sound = songClip("mz02")
        tap("再試一次")
        listen()
        waitForText("夜車")
        assertEquals(listOf("mz02"), user.recognitions.map { it.songId })
    }

    @Test
    fun deniedMicrophoneShowsItsMessageAndCancelGoesBack() {
        signIn()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        waitForText("熱門排行")
        openRecognition()
        tap("輕觸開始辨識")
        // The user denies the system's permission request.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitForText("需要麥克風權限才能辨識歌曲")

        tap("取消")
        waitForText("輕觸開始辨識")
        assertTrue(user.recognitions.isEmpty())
    }

    @Test
    fun historyListsEarlierMatchesDeletesAndPlays() {
        signIn()
        synchronized(stub.state) {
            stub.state.recognize(user, songClip("mz02", 5))
            stub.state.recognize(user, songClip("mz05", 5))
        }
        launch()
        waitForText("熱門排行")
        openRecognition()
        waitForText("最近辨識")
        assertTrue(texts().containsAll(listOf("Coffee Rain", "夜車")))

        // The newest comes first; its delete removes it here and on the server.
        tap("Delete")
        waitUntil("Coffee Rain deleted") { node("Coffee Rain") == null }
        assertEquals(listOf("mz02"), synchronized(stub.state) { user.recognitions.map { it.songId } })

        tap("夜車")
        assertEquals("mz02", nowPlaying())
        waitUntil("a queue started from 夜車") { queue().firstOrNull() == "mz02" }
        assertNull(node("最近辨識"))
    }
}
