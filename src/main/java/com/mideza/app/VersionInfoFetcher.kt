/*
 * Requests version information for the given language through the client's apiService.
 */
package com.mideza.app

import com.mideza.app.data.api.ApiClient
import com.mideza.app.data.api.VersionInfoResponse

internal suspend fun ApiClient.fetchVersionInfo(lang: String): VersionInfoResponse {
    return apiService.getVersionInfo(lang)
}
