/*
 * Checks for an app update against the current version and sets isCheckingUpdate to true while the
 * call runs. A response with status update_available or force_update is stored in updateInfo for
 * the caller to show. A null response or any other status shows a short toast with
 * alreadyLatestText instead.
 */
package com.mideza.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mideza.app.data.api.VersionResponse
import com.mideza.app.util.UpdateManager

import kotlinx.coroutines.CoroutineScope

internal class SettingsCheckUpdate(
    private val currentAppVersion: String,
    private val context: Context,
    private val alreadyLatestText: String,
    private val isCheckingUpdate: MutableState<Boolean>,
    private val updateInfo: MutableState<VersionResponse>
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isCheckingUpdate.value = true
        val resp = UpdateManager.checkUpdate(currentAppVersion)
        isCheckingUpdate.value = false
        if (resp != null && (resp.status == "update_available" || resp.status == "force_update")) {
            updateInfo.value = resp
        } else {
            Toast.makeText(context, alreadyLatestText, Toast.LENGTH_SHORT).show()
        }
    }
}
