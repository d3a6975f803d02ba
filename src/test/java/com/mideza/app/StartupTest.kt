package com.mideza.app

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
        type("伺服器網址", stub.rootUrl)
        click("測試連線並儲存")
        waitForText("登入音樂庫")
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
        pointAtStub()
        launch()
        type("帳號", "demo")
        type("密碼", "demo1234")
        click("登入音樂庫")
        // The stub has no survey answer yet, so it asks for one first.
        waitForText("告訴我們您的音樂喜好")
        tap("略過，直接開始")
        waitForText("熱門排行")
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
