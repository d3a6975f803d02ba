/*
 * Builds the Retrofit ApiService for backend calls and the one OkHttp client behind it. Callers
 * register lambdas for token, language and server URL, and nothing is read at setup: the URL is
 * resolved on each read of BASE_URL or apiService, and the token and language on every request in
 * the interceptor. The client is built once and reused, while the Retrofit service is cached and
 * rebuilt only when the resolved base URL changes.
 */
package com.mideza.app.data.api

import android.util.Log
import com.mideza.app.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private var tokenProvider: (() -> String?)? = null
    private var languageProvider: (() -> String?)? = null
    private var serverUrlProvider: (() -> String?)? = null

    private var cachedApiService: ApiService? = null
    private var lastUrl: String? = null

    fun setTokenProvider(provider: () -> String?) {
        tokenProvider = provider
    }

    fun setLanguageProvider(provider: () -> String?) {
        languageProvider = provider
    }

    fun setServerUrlProvider(provider: () -> String?) {
        serverUrlProvider = provider
    }

    val BASE_URL: String
        get() {
            var url = serverUrlProvider?.invoke()
            if (url.isNullOrBlank()) url = "http://localhost:8000/"
            if (!url.endsWith("/")) url += "/"
            if (!url.endsWith("api/v1/")) url += "api/v1/"
            return url
        }

    fun getToken(): String? = tokenProvider?.invoke()

    // Bodies carry passwords and tokens, so only a debug build logs them.
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Logging is added first, so it logs each request before the next interceptor adds
     * Authorization and Accept-Language.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .addInterceptor { chain ->
            val token = tokenProvider?.invoke()
            val language = languageProvider?.invoke()
            val url = chain.request().url

            // Logs only whether a token exists, never its value.
            Log.d("ApiClient", "Token present: ${token != null}")
            Log.d("ApiClient", "URL: $url")

            val requestBuilder = chain.request().newBuilder()

            // Add auth header (but not for YouTube)
            if (!url.host.contains("youtube.com") && token != null) {
                requestBuilder.addHeader("Authorization", "Bearer $token")
            }

            // Add Accept-Language header
            if (language != null) {
                requestBuilder.addHeader("Accept-Language", language)
            }

            val request = requestBuilder.build()

            // Extend read/write/connect timeouts for the recognize endpoint.
            if (url.encodedPath.endsWith("/recognize")) {
                // These limits apply only to this call's chain; every other request keeps the
                // client's default timeouts.
                chain.withConnectTimeout(15, TimeUnit.SECONDS)
                    .withWriteTimeout(40, TimeUnit.SECONDS)
                    .withReadTimeout(40, TimeUnit.SECONDS)
                    .proceed(request)
            } else {
                chain.proceed(request)
            }
        }
        .build()

    val apiService: ApiService
        get() {
            val currentUrl = BASE_URL
            // Because the service is rebuilt on a URL change, instances taken earlier keep their
            // old base URL.
            if (cachedApiService == null || lastUrl != currentUrl) {
                lastUrl = currentUrl
                cachedApiService = Retrofit.Builder()
                    .baseUrl(currentUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiService::class.java)
            }
            return cachedApiService!!
        }
}
