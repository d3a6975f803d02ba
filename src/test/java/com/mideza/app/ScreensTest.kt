package com.mideza.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.google.gson.Gson
import com.mideza.app.data.model.LyricsUiState
import com.mideza.stub.Like
import com.mideza.stub.PlayEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The six screens (cold start, search, library, player, queue, settings) driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    /** The search history as the app stored it. */
    private fun history(): List<String> =
        Gson().fromJson(prefs().getString("search_history_json", null) ?: "[]", Array<String>::class.java).toList()

    /** Searches [query] and plays the result whose subtitle is [subtitle]; waits for a queue behind it. */
    private fun playFromSearch(query: String, subtitle: String, songId: String) {
        openTab("搜尋", "搜尋歌曲或歌手")
        type("搜尋歌曲或歌手", query)
        tap("搜尋")
        waitForText(subtitle)
        tap(subtitle)
        waitUntil("$songId playing") { player().currentSong.value?.songId == songId && player().queue.value.size > 2 }
    }

    private fun openTab(label: String, shows: String) {
        waitForText("為您精選")
        tap(label)
        waitForText(shows)
    }

    @Test
    fun surveyAfterSignInIsSubmittedThenHome() {
        signIn()
        user.survey = "none"
        launch()
        waitForText("告訴我們您的音樂喜好")
        assertNotNull(node("請至少選擇一個語系"))
        tap("🇹🇼 華語"); tap("🎸 搖滾"); tap("📼 懷舊")
        assertNull(node("請至少選擇一個語系"))
        tap("開始聆聽")
        waitForText("熱門排行")
        assertEquals("submitted", user.survey)
        assertEquals(listOf("zh"), user.preferences["preferred_languages"])
        assertEquals(listOf("rock"), user.preferences["preferred_genres"])
        assertEquals(listOf("retro"), user.preferences["preferred_eras"])
        assertEquals(false, stub.state.coldStartStatus(user)["needs_survey"])
    }

    @Test
    fun surveySkipReachesHome() {
        signIn()
        user.survey = "none"
        launch()
        waitForText("告訴我們您的音樂喜好")
        tap("略過，直接開始")
        waitForText("熱門排行")
        // The skip is recorded: the server asks for the survey no more.
        assertEquals("skipped", user.survey)
        assertEquals(false, stub.state.coldStartStatus(user)["needs_survey"])
    }

    @Test
    fun searchExtendedSearchAndHistory() {
        signIn()
        launch()
        openTab("搜尋", "搜尋歌曲或歌手")
        type("搜尋歌曲或歌手", "Coffee Rain")
        tap("搜尋")
        waitForText("Ella Stone")
        // No title or artist holds "marcuslee"; extended search matches it without the space.
        type("搜尋歌曲或歌手", "marcuslee")
        tap("搜尋")
        waitForText("找不到相關歌曲")
        tap("擴展搜尋")
        waitForText("Shine On")
        assertNotNull(node("Golden Hour"))
        // Clearing the query shows the history, newest first; a tap runs it again.
        tap("清除")
        waitForText("搜尋紀錄")
        assertEquals(listOf("marcuslee", "Coffee Rain"), history())
        tap("Coffee Rain")
        waitForText("Ella Stone")
        tap("清除")
        tap("移除 marcuslee")
        assertEquals(listOf("Coffee Rain"), history())
        tap("清除全部")
        assertNull(node("搜尋紀錄"))
        assertEquals(emptyList<String>(), history())
    }

    @Test
    fun playAndLikeFromSearch() {
        signIn()
        launch()
        openTab("搜尋", "搜尋歌曲或歌手")
        type("搜尋歌曲或歌手", "Midnight Drive")
        tap("搜尋")
        waitForText("Kai Rivers")
        // Like the first "Midnight Drive" (mz03), then its same-title twin warns of a duplicate.
        tap("收藏")
        waitUntil("the like reaching the stub") { synchronized(stub.state) { user.liked("mz03") } }
        waitForText("取消收藏")
        tap("收藏")
        waitUntil("the duplicate warning") { player().duplicateWarningState.value != null }
        assertEquals("mz04", player().duplicateWarningState.value!!.targetSong.songId)
        assertEquals(listOf("mz03"), player().duplicateWarningState.value!!.duplicates.map { it.songId })
        assertFalse(synchronized(stub.state) { user.liked("mz04") })
        // Tapping a result plays it with a fresh queue of recommendations.
        tap("Kai Rivers • Retro Roads")
        waitUntil("mz16 playing") { player().currentSong.value?.songId == "mz16" && player().queue.value.size > 1 }
        hostPause()
        showPlayer()
        waitForText("Kai Rivers")
        assertNotNull(exact("Midnight Drive"))
    }

    @Test
    fun playerControls() {
        signIn()
        launch()
        playFromSearch("Coffee Rain", "Ella Stone • Slow Mornings", "mz05")
        hostPause()
        showPlayer()
        waitForText("Coffee Rain")
        assertNotNull(exact("Ella Stone"))
        // Like, then the repeat/shuffle cycle.
        tap("收藏")
        waitUntil("the like reaching the stub") { synchronized(stub.state) { user.liked("mz05") } }
        waitForText("取消收藏")
        tap("循環關閉")
        waitForText("列表循環")
        // Seek with the slider.
        val slider = nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        slider.config[SemanticsActions.SetProgress].action!!.invoke(12f)
        idle()
        waitUntil("the seek") { player().getCurrentPosition() in 11.5f..12.5f }
        // Next reports a manual skip and moves on; previous comes back.
        val second = player().queue.value[1]
        tap("Next")
        waitUntil("the next song") { player().currentSong.value?.songId == second.songId }
        waitForText(second.title)
        assertTrue(synchronized(stub.state) { user.plays.any { it.songId == "mz05" && it.manualSkip } })
        tap("Previous")
        waitUntil("the previous song") { player().currentSong.value?.songId == "mz05" }
        waitForText("Coffee Rain")
        // Lyrics come from the server.
        tap("歌詞")
        waitUntil("lyrics") { player().lyrics.value is LyricsUiState.Success }
        waitForText("校正時間")
        tap("歌詞")
        // Sleep timer: start, see the countdown, cancel.
        tap("睡眠計時器")
        tap("30 分鐘")
        assertTrue(player().sleepTimerState.value.isActive)
        tap("睡眠計時器")
        waitForText("剩餘時間")
        tap("取消計時器")
        assertFalse(player().sleepTimerState.value.isActive)
        // Change the password; the new one signs in.
        tap("Change Password")
        type("目前密碼", "demo1234")
        type("新密碼", "secret99")
        tap("儲存")
        waitUntil("the dialog closing") { node("目前密碼") == null }
        assertEquals("ok", synchronized(stub.state) { stub.state.login("demo", "secret99")["status"] })
        // Dislike blacklists the song, says so and moves on.
        tap("不喜歡")
        waitForText("已加入黑名單")
        assertTrue(synchronized(stub.state) { "mz05" in user.blacklist })
        waitUntil("the next song") { player().currentSong.value?.songId != "mz05" }
        // Play: the button reaches the player; then the host pauses again.
        val session = service.get().sessions.first().player
        tap("播放")
        waitUntil("the player playing") { session.playWhenReady }
        hostPause()
        waitForText("播放")
    }

    @Test
    fun queuePlayRemoveAndClear() {
        signIn()
        launch()
        playFromSearch("Coffee Rain", "Ella Stone • Slow Mornings", "mz05")
        hostPause()
        showPlayer()
        tap("Queue")
        waitForText("播放佇列")
        val queue = player().queue.value
        assertTrue(queue.size >= 3)
        assertNotNull(node("播放中"))
        // Tap the third row: it plays and is marked.
        tap(queue[2].title)
        waitUntil("the tapped song playing") { player().currentSong.value?.songId == queue[2].songId }
        // Remove the second row.
        tap("移除 ${queue[1].title}")
        waitUntil("the row removed") { player().queue.value.none { it.songId == queue[1].songId } }
        assertNull(exact(queue[1].title))
        // Clear keeps only the playing song.
        tap("清空佇列")
        waitUntil("the queue cleared") { player().queue.value.map { it.songId } == listOf(queue[2].songId) }
        assertNotNull(exact(queue[2].title))
        assertNull(exact(queue[0].title))
    }

    @Test
    fun libraryTabsFiltersAndLikes() {
        signIn()
        synchronized(stub.state) {
            listOf("mz15", "mz05", "mz06", "mz07", "mz09", "mz01").forEachIndexed { i, id -> user.likes += Like(id, 1_000L + i, null, null) }
            listOf("mz14", "mz11").forEachIndexed { i, id -> user.plays += PlayEvent(id, 2_000L + i, 1.0, false, null, null, null) }
        }
        launch()
        openTab("音樂庫", "我的收藏")
        // Newest like first; the list is numbered.
        waitForText("晴天的約定")
        listOf("별빛 아래", "桜の道", "Golden Hour").forEach { assertNotNull(exact(it)) }
        // "ft" inside a name is no featuring mark.
        assertNotNull(exact("Loft Rooms (1)"))
        // The search box.
        type("搜尋歌曲或歌手", "golden")
        waitUntil("the search filter") { exact("晴天的約定") == null && exact("Golden Hour") != null }
        type("搜尋歌曲或歌手", "zzz")
        waitForText("還沒有收藏的歌曲")
        type("搜尋歌曲或歌手", "")
        // A language chip, and tapping it again shows all.
        tap("日語 (1)")
        waitUntil("the language filter") { exact("晴天的約定") == null && exact("桜の道") != null }
        tap("日語 (1)")
        waitForText("晴天的約定")
        // An artist chip keeps that artist's songs, featured ones too.
        tap("Ella Stone (2)")
        waitUntil("the artist filter") { exact("晴天的約定") == null && exact("Coffee Rain") != null }
        assertNotNull(exact("Golden Hour"))
        // Unlike a favourite from the list.
        tap("取消收藏")
        waitUntil("the unlike reaching the stub") { synchronized(stub.state) { !user.liked("mz06") } }
        // The history tab lists what was played; like one of them.
        tap("播放紀錄")
        waitForText("Iron Pulse")
        assertNotNull(exact("Nocturne in Blue"))
        tap("收藏")
        waitUntil("the like reaching the stub") { synchronized(stub.state) { user.liked("mz11") } }
    }

    @Test
    fun settingsThemeLanguagePreferencesContextsAndUpdate() {
        signIn()
        launch()
        openTab("設定", "情境管理")
        assertNotNull(node("Demo"))
        tap("深色")
        assertEquals("dark", prefs().getString("theme_mode", null))
        tap("English")
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        tap("跟隨系統", 1)
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
        // Contexts: the built-in "一般" is listed, selected, and can't be deleted.
        assertNotNull(exact("一般"))
        assertNull(node("刪除 一般"))
        tap("一般")
        assertEquals(0, prefs().getInt("last_context_id", -1))
        // Update check: this version is the latest.
        tap("檢查更新")
        waitUntil("the update check") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        // The preferences entry opens the preferences screen.
        tap("偏好設定")
        waitForText("偏好語系")
    }

    @Test
    fun settingsServerUrlAndLogout() {
        signIn()
        launch()
        openTab("設定", "情境管理")
        assertNotNull(exact(stub.rootUrl))
        val newUrl = stub.rootUrl.replace("127.0.0.1", "localhost")
        tap("修改伺服器網址")
        type("修改伺服器網址", newUrl)
        tap("儲存")
        waitForText(newUrl)
        assertEquals(newUrl, prefs().getString("server_url", null))
        // Logout wipes the session and the server setting, so the app starts over at setup.
        tap("登出")
        waitForText("設定您的 Mideza 伺服器")
        assertNull(prefs().getString("token", null))
    }
}
