package com.mideza.app

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.ViewModelProvider
import com.mideza.app.player.MusicService
import com.mideza.app.ui.viewmodel.PlayerViewModel
import com.mideza.stub.StubServer
import com.mideza.stub.User
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock

/**
 * Runs MainActivity as a user would, against the stub server started on a free port. The host's
 * part is done here: launching the activity, and binding MusicService for the MediaController as
 * Android would. Screens are read and driven through their semantics, as accessibility would.
 */
abstract class AppTest {
    lateinit var stub: StubServer
    lateinit var activityController: ActivityController<MainActivity>
    lateinit var service: ServiceController<MusicService>
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val activity: MainActivity get() = activityController.get()

    /** Where the stub server runs; by default one is started in-process on a free port. */
    protected open fun serverUrl(): String {
        stub = StubServer().start()
        return stub.rootUrl
    }
    lateinit var server: String

    @Before
    fun startHost() {
        server = serverUrl()
        service = Robolectric.buildService(MusicService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
    }

    @After
    fun stopHost() {
        if (::activityController.isInitialized) activityController.pause().stop().destroy()
        service.destroy()
        if (::stub.isInitialized) stub.stop()
    }

    fun prefs() = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /** The server URL setting points at the stub, as the setup wizard stores it. */
    fun pointAtStub() = prefs().edit().putString("server_url", server).commit()

    /**
     * A returning user: logged in as the stub's demo user, the survey answered, this version's
     * notes and the onboarding already seen, and the app up to date.
     */
    fun signIn(): String {
        pointAtStub()
        val token = stub.state.login("demo", "demo1234")["token"] as String
        stub.state.users.first().survey = "skipped"
        stub.state.latestVersion = "1.8.9"
        prefs().edit().putString("token", token).putBoolean("is_logged_in", true).putInt("user_id", 1)
            .putString("username", "demo").putString("display_name", "Demo")
            .putBoolean("has_seen_onboarding", true).putString("last_seen_app_version", "1.8.9").commit()
        return token
    }

    /**
     * Taps the media notification: its session activity reaches MainActivity, which opens the full
     * player once a song is loaded.
     */
    fun showPlayer() {
        service.get().sessions.first().sessionActivity!!.send()
        activityController.newIntent(shadowOf(app).nextStartedActivity)
        waitForText("循環")
    }

    /** Pauses playback as the notification's pause button would. */
    fun hostPause() {
        service.get().sessions.first().player.pause()
        waitUntil("the pause") { !player().isPlaying.value }
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        activityController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Lets the app run for [millis] of its clock: main looper, frames and delays, task by task in
     * time order. (Robolectric moves the clock on for every frame asked for, and a popup or an
     * animation asks for one every frame, so "until idle" would never end.) Robolectric draws no
     * frames, so each compose root is then measured and laid out as a frame would.
     */
    fun idle(millis: Long = 50) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        fun next() = if (!looper.isIdle) SystemClock.uptimeMillis() else looper.nextScheduledTaskTime.toMillis()
        while (next() in 1..end) looper.runOneTask()
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        composeRoots().forEach { it.measureAndLayoutForTest() }
        while (next() in 1..end) looper.runOneTask()
    }

    /** Lets the app run (its clock, and the stub's replies in real time) until [done] holds, then a little more to show it. */
    fun waitUntil(what: String, timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle(50)
            if (done()) return idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; on screen: ${texts()}")
            Thread.sleep(5)
        }
    }

    fun waitForText(text: String, timeoutMillis: Long = 15_000) =
        waitUntil("\"$text\"", timeoutMillis) { node(text) != null }

    /** The compose roots of every window (activity, dialogs, sheets, popups). */
    fun composeRoots(): List<RootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val out = mutableListOf<RootForTest>()
        fun find(v: View) {
            if (v is RootForTest) out += v
            else if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        views.toList().forEach(::find)
        return out
    }

    /** A node and all below it, in tree order. */
    private fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

    /** Every semantics node on screen. */
    fun nodes(): List<SemanticsNode> = composeRoots().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.subtree() }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** The texts of the mini player (found by its lyrics button), empty when it is not shown. */
    fun miniPlayer(): List<String> {
        var n: SemanticsNode? = nodes().firstOrNull { "動態歌詞" in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
            ?: return emptyList()
        while (n != null && n.children.none { c -> subtreeTexts(c).contains("上一首") }) n = n.parent
        return n?.let(::subtreeTexts).orEmpty()
    }

    fun subtreeTexts(n: SemanticsNode): List<String> = n.subtree().flatMap { it.texts() }

    /** The first node whose text or content description contains [text]. */
    fun node(text: String): SemanticsNode? = nodes().firstOrNull { n -> n.texts().any { text in it } }

    /** [found] (showing [text]) or the nearest node around it that [has] the action wanted. */
    private fun actionable(text: String, found: SemanticsNode?, has: (SemanticsNode) -> Boolean): SemanticsNode {
        var n: SemanticsNode? = found ?: throw AssertionError("no \"$text\" on screen: ${texts()}")
        while (n != null && !has(n)) n = n.parent
        return n ?: throw AssertionError("\"$text\" can't take that action")
    }

    private fun actionable(text: String, has: (SemanticsNode) -> Boolean) = actionable(text, node(text), has)

    /** The stub server's demo user. */
    val user: User get() = stub.state.users.first()

    /** The player model MainActivity made. */
    fun player(): PlayerViewModel = ViewModelProvider(activity)[PlayerViewModel::class.java]

    /** The nodes whose text or content description is exactly [text], top-most window first. */
    fun exactAll(text: String): List<SemanticsNode> =
        composeRoots().reversed().flatMap { it.semanticsOwner.unmergedRootSemanticsNode.subtree() }.filter { n -> text in n.texts() }

    fun exact(text: String): SemanticsNode? = exactAll(text).firstOrNull()

    /** Taps the [nth] control showing exactly [text] (or the nearest clickable around it). */
    fun tap(text: String, nth: Int = 0) {
        val n = actionable(text, exactAll(text).getOrNull(nth)) { it.config.getOrNull(SemanticsActions.OnClick) != null }
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Holds a finger on the control showing [text]. */
    fun longPress(text: String) {
        val n = actionable(text) { it.config.getOrNull(SemanticsActions.OnLongClick) != null }
        n.config[SemanticsActions.OnLongClick].action!!.invoke()
        idle()
    }

    /** Taps the control showing [text] (or the nearest clickable around it). */
    fun click(text: String) {
        val n = actionable(text) { it.config.getOrNull(SemanticsActions.OnClick) != null }
        if (n.config.getOrNull(SemanticsProperties.Disabled) != null) throw AssertionError("\"$text\" is disabled")
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val n = actionable(label) { it.config.getOrNull(SemanticsActions.SetText) != null }
        n.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
