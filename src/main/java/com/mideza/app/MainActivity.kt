package com.mideza.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.mideza.app.data.api.ApiClient
import com.mideza.app.data.api.ApiService
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.LyricsRepository
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.data.repository.PlayerRepository
import com.mideza.app.data.repository.RecognitionRepository
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

class MainActivity : AppCompatActivity() {
    // Set when the full player should be opened.
    val navigateToPlayer: MutableState<Boolean> = mutableStateOf(false)

    // Share code received from an incoming link, if any.
    val incomingShareCode: MutableState<String?> = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait-only unless the allow_landscape resource allows landscape.
        if (!resources.getBoolean(R.bool.allow_landscape)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        enableEdgeToEdge()

        val userPrefs = UserPreferences(this)
        // Read on each use, so a changed serverUrl applies without restarting.
        ApiClient.setServerUrlProvider { userPrefs.serverUrl }

        // Tell the server the app's language.
        ApiClient.setLanguageProvider {
            val locales = AppCompatDelegate.getApplicationLocales()
            // An empty list means no app locale was chosen, so the system default tag is sent.
            // Otherwise all tags are joined, for example "en-US,fr".
            if (locales.isEmpty) java.util.Locale.getDefault().toLanguageTag() else locales.toLanguageTags()
        }

        // Proxy that forwards every call to the current ApiClient.apiService, unwrapping
        // the exceptions thrown by the target.
        val api = Proxy.newProxyInstance(
            ApiService::class.java.classLoader,
            arrayOf(ApiService::class.java)
        ) { _, method, args ->
            try { if (args != null) method.invoke(ApiClient.apiService, *args) else method.invoke(ApiClient.apiService) }
            catch (e: InvocationTargetException) { throw e.cause ?: e }
        } as ApiService
        // The proxy looks up ApiClient.apiService on every call, so these repositories use
        // whatever service ApiClient holds at that moment, even if it is replaced later. Errors
        // from a call reach callers as their own exception, not as InvocationTargetException.
        val musicRepository = MusicRepository(api)
        val playerRepository = PlayerRepository(this, api)
        val lyricsRepository = LyricsRepository(this, api)
        val recognitionRepository = RecognitionRepository(api)

        // Set up token provider
        ApiClient.setTokenProvider {
            // Read on each request, so the latest stored token is used.
            userPrefs.token
        }

        setContent {
            onCreateLambda263(
                activity = this,
                musicRepository = musicRepository,
                playerRepository = playerRepository,
                lyricsRepository = lyricsRepository,
                preferences = userPrefs,
                recognitionRepository = recognitionRepository,
            )
        }
    }
}
