package com.mideza.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.JsonParser
import com.mideza.stub.Like
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The root composition's dialogs and the home screen's mode sheet, fatigue banner and mini player. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest : AppTest() {
    /** Another device ("客廳平板") saved it was playing mz05 at 1:23 just now. */
    private fun otherDevicePlaying() {
        val body = JsonParser.parseString(
            """{"device_id":"tablet-1","device_name":"客廳平板","song_id":"mz05","song_title":"Coffee Rain",
               "song_artist":"Ella Stone","position_seconds":83,"is_playing":true,"playlist_context":["mz05","mz06"]}"""
        ).asJsonObject
        synchronized(stub.state) { stub.state.savePlaybackState(user, body) }
    }

    private fun relaunch() {
        activityController.pause().stop().destroy()
        launch()
    }

    /** Runs the app for about [millis] of real time (replies from the stub included). */
    private fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) { idle(50); Thread.sleep(5) }
    }

    /** Back to the foreground, which runs the cross-device check again. */
    private fun backToApp() {
        activityController.pause().resume()
        idle()
    }

    /** The songs this device played from [since] on, as the stub logged them. */
    private fun playedSince(since: Long) = synchronized(stub.state) {
        user.plays.filter { it.at >= since && it.deviceId != "tablet-1" }.map { it.songId }
    }

    /** What this device last reported to the stub: mode, state and the queue's song ids. */
    private fun reportedPlayback() = synchronized(stub.state) {
        user.devices.values.lastOrNull { it.deviceId != "tablet-1" }?.let { Triple(it.mode, it.state, it.queue.map { e -> e.songId }) }
    }

    private fun likedIds() = synchronized(stub.state) { user.likes.map { it.songId } }

    private fun setLikes(vararg ids: String) = synchronized(stub.state) {
        user.likes.clear()
        ids.forEachIndexed { i, id -> user.likes += Like(id, System.currentTimeMillis() - 60_000L * (ids.size - i), null, null) }
    }

    @Test
    fun handoffFromAnotherDeviceIgnoredKeptLocalThenContinued() {
        signIn()
        prefs().edit().putString("last_song_id", "mz01").putLong("last_playback_time", System.currentTimeMillis() - 3_600_000).commit()
        otherDevicePlaying()
        launch()
        waitForText("偵測到其他裝置的播放進度")
        assertTrue(texts().containsAll(listOf("歌曲：Coffee Rain — Ella Stone", "裝置：客廳平板", "播放進度：1:23")))

        // Ignore: closed, nothing plays, and the same state is not offered again.
        click("忽略")
        backToApp()
        settle()
        assertNull(node("偵測到其他裝置的播放進度"))
        assertEquals(emptyList<String>(), miniPlayer())
        assertEquals(emptyList<String>(), playedSince(0))

        // A newer remote state is offered again; keeping local resumes this device's last song.
        // (Playback runs much faster than real time here, so the queue this device reports is checked.)
        otherDevicePlaying()
        backToApp()
        waitForText("偵測到其他裝置的播放進度")
        click("維持本機")
        waitUntil("the local song resumed") { reportedPlayback()?.third?.firstOrNull() == "mz01" }

        // Continuing the remote playback moves its queue here.
        otherDevicePlaying()
        backToApp()
        waitForText("偵測到其他裝置的播放進度")
        click("接續遠端播放")
        assertNull(node("偵測到其他裝置的播放進度"))
        waitUntil("the remote queue playing") { reportedPlayback()?.third?.take(2) == listOf("mz05", "mz06") }
    }

    @Test
    fun whatsNewAfterVersionChangeIsDismissedForGood() {
        signIn()
        prefs().edit().putString("last_seen_app_version", "1.8.0").commit()
        launch()
        waitForText("更聰明的情境推薦")
        assertTrue(texts().containsAll(listOf("✨ v1.8.9", "2025-06-01", "新功能", "NEW", "• 世界電台：每天探索不同語言的音樂", "修正")))
        click("開始體驗")
        assertNull(node("更聰明的情境推薦"))
        assertEquals("1.8.9", prefs().getString("last_seen_app_version", null))

        relaunch()
        waitForText("熱門排行")
        settle()
        assertNull(node("更聰明的情境推薦"))
    }

    @Test
    fun onboardingOnFirstLoginStepsThroughAndIsDismissedForGood() {
        signIn()
        prefs().edit().putBoolean("has_seen_onboarding", false).commit()
        launch()
        waitForText("歡迎使用 Mideza")
        assertTrue(texts().containsAll(listOf("情境模式", "音樂跟著情境走", "一鍵切換情境與狀態", "略過")))
        click("下一步")
        waitForText("越聽越懂您")
        click("下一步")
        waitForText("聽到好歌，馬上知道歌名")
        click("下一步")
        waitForText("跟著唱，換裝置，分享給朋友")
        click("開始體驗")
        assertNull(node("歡迎使用 Mideza"))
        assertTrue(prefs().getBoolean("has_seen_onboarding", false))

        relaunch()
        waitForText("熱門排行")
        settle()
        assertNull(node("歡迎使用 Mideza"))
    }

    @Test
    fun likingTheTwinOfALikedSongLikeAnywayOrReplace() {
        signIn()
        setLikes("mz03")
        launch()
        waitForText("Midnight Drive")

        // Like anyway: both versions end up liked.
        longPress("Midnight Drive")
        tap("收藏")
        waitForText("已收藏相似的歌曲")
        assertTrue(texts().contains("The Neon Lines · 同一歌手"))
        click("仍要收藏")
        waitUntil("both versions liked") { likedIds().toSet() == setOf("mz03", "mz04") }
        assertNull(node("已收藏相似的歌曲"))

        // Replace: the new version takes the old one's place.
        setLikes("mz03")
        relaunch()
        waitForText("Midnight Drive")
        longPress("Midnight Drive")
        tap("收藏")
        waitForText("已收藏相似的歌曲")
        click("取代此首")
        waitUntil("the liked version replaced") { likedIds() == listOf("mz04") }
    }

    @Test
    fun twoQuickLikesFromHomeBothStay() {
        signIn()
        launch()
        waitForText("晴天的約定")
        // The stub answers neither like before both are sent.
        synchronized(stub.state) {
            longPress("Golden Hour")
            tap("收藏")
            longPress("晴天的約定")
            tap("收藏")
        }
        waitUntil("both likes on the stub") { likedIds().toSet() == setOf("mz06", "mz01") }
        idle(500)
        longPress("Golden Hour")
        tap("取消收藏")
        waitUntil("the unlike on the stub") { likedIds() == listOf("mz01") }
        longPress("晴天的約定")
        assertNotNull(exact("取消收藏"))
    }

    @Test
    fun preferencePromptAddsOrDismissesTheLanguage() {
        signIn()
        // Two English songs liked: a third makes English 3 of 3 likes, so the stub offers it.
        setLikes("mz03", "mz05")
        launch()
        waitForText("Golden Hour")
        longPress("Golden Hour")
        tap("收藏")
        waitForText("偏好擴充建議")
        assertTrue(node("英語") != null)
        click("立即加入")
        waitUntil("English added to the preferences") { synchronized(stub.state) { "en" in user.preferences.getValue("preferred_languages") } }
        assertNull(node("偏好擴充建議"))

        synchronized(stub.state) { user.preferences.getValue("preferred_languages").clear() }
        setLikes("mz03", "mz05")
        relaunch()
        waitForText("Golden Hour")
        longPress("Golden Hour")
        tap("收藏")
        waitForText("偏好擴充建議")
        click("不用了")
        waitUntil("the offer dismissed") { synchronized(stub.state) { "language:en" in user.dismissedPrompts } }
        assertFalse(synchronized(stub.state) { "en" in user.preferences.getValue("preferred_languages") })
    }

    /** Opens the mode sheet from the home bar and picks 開車 · 夜間行駛. */
    private fun switchToNightDriving() {
        click("切換")
        waitForText("選擇情境模式")
        click("開車")
        waitForText("夜間行駛")
        click("夜間行駛")
        waitForText("開車 · 夜間行駛")
        waitUntil("the night-drive queue (its fatigue timer starts with it)") { !player().isModeSwitching.value }
    }

    @Test
    fun contextModeAndWorldRadioFromTheHomeModeBar() {
        signIn()
        launch()
        waitForText("一般探索模式")
        switchToNightDriving()
        assertNull(node("選擇情境模式"))
        // The mode's own list (開車 · 夜間行駛 on the stub) becomes the queue, reported with the mode.
        waitUntil("the mode's queue playing") { "夜間行駛" in miniPlayer() }
        waitUntil("the mode's queue reported") {
            reportedPlayback()?.let { (mode, state, queue) -> mode == "driving" && state == "night" && queue.take(4) == listOf("mz02", "mz03", "mz04", "mz16") } == true
        }

        click("切換")
        waitForText("選擇情境模式")
        click("世界探索電台")
        waitForText("探索世界各國的好歌")
        waitUntil("the world radio playing") { "世界探索電台" in miniPlayer() }
        @Suppress("UNCHECKED_CAST")
        val radio = synchronized(stub.state) { (stub.state.worldRadio(user, 20)["songs"] as List<Map<String, Any?>>).map { it["song_id"] } }
        waitUntil("the world radio reported") {
            reportedPlayback()?.let { (mode, state, queue) -> mode == "world_radio" && state == "discovery" && queue.take(radio.size).toSet() == radio.toSet() } == true
        }
        assertEquals("world_radio", prefs().getString("last_context_mode", null))
    }

    @Test
    fun fatigueBannerOptionSwitchesStateAndCloseHidesIt() {
        signIn()
        launch()
        waitForText("一般探索模式")
        switchToNightDriving()

        // 夜間行駛's fatigue time is 40 minutes.
        idle(40 * 60_000L)
        waitForText("夜間行駛專注疲勞提醒")
        assertTrue(node("放慢一點") != null)
        click("來點提神的")
        waitForText("開車 · 來點提神的")
        waitUntil("the new queue (its fatigue timer starts with it)") { !player().isModeSwitching.value }
        assertNull(node("專注疲勞提醒"))
        assertEquals("energetic", prefs().getString("last_context_state", null))

        // 提神 reminds after 30 minutes; closing only hides the reminder.
        idle(30 * 60_000L)
        waitForText("提神專注疲勞提醒")
        click("關閉")
        assertNull(node("專注疲勞提醒"))
        assertTrue(node("開車 · 來點提神的") != null)
    }

    @Test
    fun sharingASongCopiesTheLinkAndShowsTheQrCode() {
        signIn()
        launch()
        waitForText("晴天的約定")
        longPress("晴天的約定")
        tap("分享")
        waitForText("分享 QR Code")
        val url = synchronized(stub.state) { stub.state.shares.values.single { it.songId == "mz01" }.let { "${stub.rootUrl}s/${it.code}" } }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
        assertTrue(dialogTexts().containsAll(listOf("晴天的約定", "林語", url)))
        click("關閉")
        assertNull(node("分享 QR Code"))
    }

    private fun shareIntent(songId: String): Intent {
        val url = synchronized(stub.state) { stub.state.createShare(user, songId)["share_url"] as String }
        return Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)
    }

    /** The texts of the windows over the activity (dialogs, sheets). */
    private fun dialogTexts() = composeRoots().drop(1).flatMap { subtreeTexts(it.semanticsOwner.unmergedRootSemanticsNode) }

    /** The prompt for a received song offers [title] (the mini player may show the same title). */
    private fun awaitShared(title: String) =
        waitUntil("the prompt for $title") { dialogTexts().containsAll(listOf("🎁 收到分享的歌曲", title)) }

    @Test
    fun openingReceivedShareCodesPlaysQueuesOrDismisses() {
        signIn()
        launch(shareIntent("mz07"))
        awaitShared("桜の道")
        val since = System.currentTimeMillis()
        click("立即播放")
        assertNull(node("收到分享的歌曲"))
        waitUntil("the shared song played") { playedSince(since).firstOrNull() == "mz07" }
        val player = player()
        fun queue() = player.queue.value.map { it.songId }

        // Next: right after the song playing at the tap. (The queue may grow at its end meanwhile.)
        activityController.newIntent(shareIntent("mz12"))
        awaitShared("山間小路")
        var expected = queue().filter { it != "mz12" }.toMutableList().apply { add(indexOf(player.currentSong.value!!.songId) + 1, "mz12") }
        click("設為下一首")
        assertEquals(expected, queue().take(expected.size))
        assertEquals("已將《山間小路》設為下一首插播", ShadowToast.getTextOfLatestToast())

        activityController.newIntent(shareIntent("mz13"))
        awaitShared("Cielo Abierto")
        expected = (queue().filter { it != "mz13" } + "mz13").toMutableList()
        waitUntil("some seconds into the song") { player.getCurrentPosition() > 2f }
        click("加入佇列尾端")
        assertEquals(expected, queue().take(expected.size))
        assertTrue("the song goes on where it was", player.getCurrentPosition() > 2f)
        assertEquals("已將《Cielo Abierto》加入佇列尾端", ShadowToast.getTextOfLatestToast())

        // Dismissed: nothing is queued.
        activityController.newIntent(shareIntent("mz09"))
        awaitShared("별빛 아래")
        expected = queue().toMutableList()
        click("取消")
        assertNull(node("收到分享的歌曲"))
        assertEquals(expected, queue().take(expected.size))
        assertEquals("已將《Cielo Abierto》加入佇列尾端", ShadowToast.getTextOfLatestToast())
    }
}
