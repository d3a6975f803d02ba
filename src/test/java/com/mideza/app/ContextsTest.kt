/*
 * Checks the Settings screen's context list through the UI against the stub server's stored
 * contexts. Helpers find a context by its exact text, climb to its clickable row and read its
 * radio button. Adding waits until the new name shows as selected. The test adds, selects and
 * deletes contexts, rebuilding the activity between steps to prove the selection persists.
 */
package com.mideza.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's contexts in Settings, kept on the server. */
@RunWith(RobolectricTestRunner::class)
class ContextsTest : AppTest() {
    private fun openSettings() {
        waitForText("為您精選")
        tap("設定")
        waitForText("情境管理")
    }

    /** Whether the radio button in the row of [name] is on. */
    private fun selected(name: String): Boolean {
        var row = exact(name) ?: throw AssertionError("no context $name: ${texts()}")
        // The text node itself has no click action, so this climbs parents until the clickable
        // row; `!!` throws if none is found.
        while (row.config.getOrNull(SemanticsActions.OnClick) == null) row = row.parent!!
        return row.children.any { it.config.getOrNull(SemanticsProperties.Selected) == true }
    }

    private fun add(name: String) {
        type("輸入新情境名稱", name)
        tap("新增")
        waitUntil("$name added") { exact(name) != null && selected(name) }
    }

    private fun serverContexts() = synchronized(stub.state) { user.contexts.map { it.name } }

    @Test
    fun addSelectDeleteAndTheChoiceSurvivesARestart() {
        signIn()
        launch()
        openSettings()
        assertTrue(selected("一般"))
        // The default context offers no delete button.
        assertNull(node("刪除 一般"))
        add("讀書")
        add("跑步")
        // The default 一般 is absent here: the server lists only the added contexts, in the order
        // they were added.
        assertEquals(listOf("讀書", "跑步"), serverContexts())
        tap("讀書")
        assertTrue(selected("讀書") && !selected("跑步"))
        tap("刪除 跑步")
        waitUntil("跑步 deleted") { exact("跑步") == null }
        assertEquals(listOf("讀書"), serverContexts())
        // Tears the activity down fully so the next launch must restore the selection rather than
        // keep it in memory.
        activityController.pause().stop().destroy()
        launch()
        openSettings()
        waitUntil("讀書 still selected") { exact("讀書") != null && selected("讀書") }
        assertNotNull(exact("一般"))
        // Deleting the selected context selects the default one, on screen and after a restart.
        tap("刪除 讀書")
        waitUntil("讀書 deleted, 一般 selected") { exact("讀書") == null && selected("一般") }
        activityController.pause().stop().destroy()
        launch()
        openSettings()
        assertTrue(selected("一般"))
    }
}
