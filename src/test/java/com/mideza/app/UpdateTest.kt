package com.mideza.app

import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The app update: the check at start and in Settings, the download and the install. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    /**
     * FileProvider keeps each authority's roots for the process; each test here has its own
     * cache directory, so the roots the previous test read are dropped.
     */
    @Before
    fun forgetFileProviderRoots() {
        @Suppress("UNCHECKED_CAST")
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<String, *>).clear()
    }

    /** A returning user while the stub offers 1.9.0 (and supports this version unless [force]). */
    private fun newerVersionOnServer(force: Boolean = false) {
        signIn()
        stub.state.latestVersion = "1.9.0"
        if (force) stub.state.minSupportedVersion = "1.9.0"
    }

    /** Waits for the package installer to be opened on the downloaded APK, and checks that file. */
    private fun awaitInstall() {
        var install: Intent? = null
        waitUntil("the installer") {
            install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.mideza.app.fileprovider", install!!.data!!.authority)
        assertArrayEquals(stub.state.apk, File(app.cacheDir, "mideza-update.apk").readBytes())
    }

    @Test
    fun atStartLaterClosesTheOfferAndUpgradeDownloadsAndInstalls() {
        newerVersionOnServer()
        launch()
        waitForText("🚀 發現新版本 v1.9.0")
        tap("稍後提醒")
        assertNull(node("發現新版本"))
        activityController.pause().stop().destroy()
        launch()
        waitForText("🚀 發現新版本 v1.9.0")
        tap("立即升級")
        waitForText("下載中 100%")
        awaitInstall()
    }

    @Test
    fun aForcedUpdateCantBeDismissed() {
        newerVersionOnServer(force = true)
        launch()
        waitForText("此版本已不再支援，請先更新後再繼續使用。")
        assertNull(node("稍後提醒"))
        ShadowDialog.getLatestDialog().onBackPressed()
        idle()
        assertNotNull(node("此版本已不再支援"))
    }

    @Test
    fun settingsCheckSaysLatestOrOffersTheDownload() {
        signIn()
        launch()
        waitForText("為您精選")
        tap("設定")
        tap("檢查更新")
        waitUntil("the check") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        stub.state.latestVersion = "1.9.0"
        tap("檢查更新")
        waitForText("🚀 發現新版本 v1.9.0")
        tap("立即升級")
        awaitInstall()
    }

    @Test
    fun aFailedDownloadShowsItsError() {
        newerVersionOnServer()
        launch()
        waitForText("🚀 發現新版本 v1.9.0")
        stub.stop()
        tap("立即升級")
        waitUntil("the error") { ShadowToast.getTextOfLatestToast()?.contains("127.0.0.1") == true }
        assertNull(shadowOf(app).peekNextStartedActivity())
    }
}
