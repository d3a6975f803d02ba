package com.mideza.app

import com.mideza.app.data.local.UserPreferences
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupTest : AppTest() {
    @Test
    fun freshInstallGoesThroughSetupWizardToLogin() {
        launch()
        waitForText("設定您的 Mideza 伺服器")
        // A blank address can't be submitted.
        type("伺服器網址", "   ")
        assertThrows(AssertionError::class.java) { click("測試連線並儲存") }
        // An address without a scheme, as the field's example shows, is taken as http.
        type("伺服器網址", stub.rootUrl.removePrefix("http://"))
        click("測試連線並儲存")
        waitForText("登入音樂庫")
        assertEquals(stub.rootUrl, prefs().getString("server_url", null))
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        pointAtStub()
        launch()
        type("帳號", "demo")
        type("密碼", "wrong")
        click("登入音樂庫")
        waitForText("帳號或密碼錯誤")
    }

    @Test
    fun rightPasswordLeadsThroughTheSurveyToHome() {
        val logged = mutableListOf<String>()
        val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
        okHttpLog.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { synchronized(logged) { logged += record.message } }
            override fun flush() {}
            override fun close() {}
        })
        pointAtStub()
        launch()
        type("帳號", "demo")
        type("密碼", "demo1234")
        click("登入音樂庫")
        // The stub has no survey answer yet, so it asks for one first.
        waitForText("告訴我們您的音樂喜好")
        tap("略過，直接開始")
        waitForText("熱門排行")
        // A release build doesn't log request bodies.
        assertFalse(synchronized(logged) { logged.any { "demo1234" in it } })
    }

    @Test
    fun rememberedPasswordFillsTheLoginForm() {
        pointAtStub()
        UserPreferences(app).apply { savedUsername = "demo"; savedPassword = "demo1234"; rememberPassword = true }
        launch()
        click("登入音樂庫")
        waitForText("告訴我們您的音樂喜好")
    }

    @Test
    fun returningUserLandsOnHomeAndTheBottomBarReachesEachTab() {
        signIn()
        launch()
        waitForText("熱門排行")
        tap("搜尋")
        waitForText("搜尋歌曲或歌手")
        tap("音樂庫")
        waitForText("我的收藏")
        tap("設定")
        waitForText("情境管理")
        tap("首頁")
        waitForText("熱門排行")
    }

    @Test
    fun homeReloadsOnlyAfterMoreThan90sAway() {
        signIn()
        launch()
        waitForText("熱門排行")
        // Liked on another device while this one is away: only a reload shows "recent favourites".
        stub.state.like(stub.state.users.first(), "mz05", null, null, false, null)
        activityController.pause().stop()
        activityController.restart().resume()
        idle(2_000)
        assertNull(node("最近收藏"))
        activityController.pause().stop()
        // The app measures the time away on the wall clock, which the test can't move.
        Thread.sleep(91_000)
        activityController.restart().resume()
        waitForText("最近收藏")
    }
}
