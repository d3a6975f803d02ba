package com.mideza.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.mideza.app.data.local.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the jobs rest on, checked through the app's own classes. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun resourcesKeepTheCommittedIds() {
        // aapt's table must hand out exactly the ids of the committed R.java.
        assertEquals("Mideza", app.getString(R.string.app_name))
        assertEquals("com.mideza.app:string/nav_home", app.resources.getResourceName(R.string.nav_home))
        assertEquals("com.mideza.app:style/Theme.Mideza", app.resources.getResourceName(R.style.Theme_Mideza))
        assertEquals(false, app.resources.getBoolean(R.bool.allow_landscape))
    }

    @Test
    fun searchHistoryIsTrimmedDedupedNewestFirstAndCapped() {
        val prefs = UserPreferences(app)
        (1..11).forEach { prefs.saveSearchQuery("song $it") }
        prefs.saveSearchQuery("  SONG 5 ")
        prefs.saveSearchQuery("   ")
        val history = prefs.getSearchHistory()
        assertEquals(10, history.size)
        assertEquals(listOf("SONG 5", "song 11", "song 10"), history.take(3))
        assertEquals(1, history.count { it.equals("song 5", ignoreCase = true) })
        // The oldest entries fell off the end.
        assertEquals("song 2", history.last())
    }
}
