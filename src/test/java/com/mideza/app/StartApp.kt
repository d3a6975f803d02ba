package com.mideza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start example, run by name against a running stub server (not part of the default test run):
 *
 *     mvn -B test -Dtest=StartApp [-Dmideza.server=http://127.0.0.1:8000/]
 *
 * It launches MainActivity pointed at that server, logs in as the demo user, prints the texts on
 * screen and writes the screen to target/start-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    override fun serverUrl(): String = System.getProperty("mideza.server", "http://127.0.0.1:8000/")

    @Test
    fun start() {
        pointAtStub()
        launch()
        waitForText("登入音樂庫")
        type("帳號", "demo")
        type("密碼", "demo1234")
        click("登入音樂庫")
        // Home, or first the survey while the server has no answer from this user.
        waitUntil("home or the survey", 30_000) { node("熱門排行") != null || node("告訴我們您的音樂喜好") != null }
        idle(2_000)
        println("On screen:")
        texts().forEach { println("  $it") }
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/start-app.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-app.png")
    }
}
