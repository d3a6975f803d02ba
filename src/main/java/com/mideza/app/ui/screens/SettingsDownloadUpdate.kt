/*
 * Downloads and installs an APK from downloadUrl, writing each progress value into
 * updateDownloadProgress. On error it sets isDownloadingUpdate to false and shows the error text
 * in a long toast. The only place this code clears that flag is the error callback.
 */
package com.mideza.app.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.mideza.app.util.UpdateManager

import kotlinx.coroutines.CoroutineScope

internal class SettingsDownloadUpdate(
    private val context: Context,
    private val downloadUrl: String,
    private val updateDownloadProgress: MutableState<Float>,
    private val isDownloadingUpdate: MutableState<Boolean>
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        UpdateManager.downloadAndInstallApk(
            context = context,
            downloadUrl = downloadUrl,
            onProgress = { p -> updateDownloadProgress.value = p },
            onError = { err ->
                isDownloadingUpdate.value = false
                Toast.makeText(context, err, Toast.LENGTH_LONG).show()
            }
        )
    }
}
