/*
 * Bridges UpdateManager's APK download into Compose state: the first callback writes each progress
 * value it gets, and the second clears the downloading flag and shows the text it receives as a
 * long toast.
 */
package com.mideza.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mideza.app.util.UpdateManager

suspend fun downloadApk(
    context: Context,
    downloadUrl: String,
    updateDownloadProgress: MutableState<Float>,
    isDownloadingUpdate: MutableState<Boolean>
) {
    UpdateManager.downloadAndInstallApk(
        context,
        downloadUrl,
        {
            updateDownloadProgress.value = it
        },
        {
            isDownloadingUpdate.value = false
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
        }
    )
}
