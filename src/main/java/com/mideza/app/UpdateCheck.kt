/*
 * Reads the installed app's versionName, passes it to UpdateManager.checkUpdate and publishes a
 * non-null response into updateInfo.
 */
package com.mideza.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mideza.app.data.api.VersionResponse
import com.mideza.app.util.UpdateManager

suspend fun checkForUpdate(context: Context, updateInfo: MutableState<VersionResponse?>) {
    try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // versionName can be null, in which case "1.2.0" is sent instead.
        val version = pInfo.versionName ?: "1.2.0"

        val response = UpdateManager.checkUpdate(version)
        // A null response leaves any earlier updateInfo value in place.
        if (response != null) {
            updateInfo.value = response
        }
    } catch (e: Exception) {
        // Update check failures are ignored
    }
}
