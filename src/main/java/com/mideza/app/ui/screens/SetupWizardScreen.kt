/*
 * Renders a first-run screen where the user types a server address. The screen probes that address
 * over HTTP, and only if a probe gets a successful status does it store the normalized address in
 * UserPreferences and call onSuccess. SetupWizardScreen owns all the form state (text, loading
 * flag, error message) and picks a landscape or portrait arrangement. Both arrangements pass that
 * state to the stateless SetupForm, which reports edits and taps back through callbacks. On
 * submit, a composition-scoped coroutine adds a scheme and trailing slash to the address, then
 * performConnectionTest tries a health path and falls back to a location-info path on the IO
 * dispatcher.
 */
package com.mideza.app.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.R
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.ui.theme.MidezaAccentGradient
import com.mideza.app.ui.theme.MidezaBgDark
import com.mideza.app.ui.theme.MidezaBorderHighlight
import com.mideza.app.ui.theme.MidezaError
import com.mideza.app.ui.theme.MidezaGlassBg
import com.mideza.app.ui.theme.MidezaPrimary
import com.mideza.app.ui.theme.MidezaPrimaryGlow
import com.mideza.app.ui.theme.MidezaPrimaryLight
import com.mideza.app.ui.theme.MidezaTextMuted
import com.mideza.app.ui.theme.MidezaTextPrimary
import com.mideza.app.ui.theme.MidezaTextSecondary
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Hosts the setup flow and writes the chosen address to userPreferences. onSuccess is invoked only
 * after that write, so a caller that navigates away on it can already read the saved address.
 */
@Composable
fun SetupWizardScreen(
    userPreferences: UserPreferences,
    onSuccess: () -> Unit
) {
    val configuration = LocalConfiguration.current
    // Re-read from the current configuration on each recomposition, so this value decides which of
    // the two layouts below is emitted. Both layouts share the same remembered state variables.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Tied to this composition, so a connection test launched from it is cancelled if the screen
    // leaves the composition. After that it cannot update state or call onSuccess.
    val coroutineScope = rememberCoroutineScope()

    var serverUrl by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    // Null means no message. SetupForm shows the error text only when this is non-null, and each
    // new submit clears it before testing.
    var connectionError by remember { mutableStateOf<String?>(null) }
    var isSuccess by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF2E174D), MidezaBgDark, MidezaBgDark),
                    radius = 1600f
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The landscape row splits its width by weights 1 and 1.2. The form therefore gets
        // 1.2/2.2, about 55% of the space left after padding, and the logo column gets the rest.
        if (isLandscape) {
            // Landscape layout: Logo left, form right
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Left side: logo and description
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.mideza),
                        contentDescription = "Mideza",
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(16.dp))
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "Mideza",
                        color = MidezaTextPrimary,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "設定您的 Mideza 伺服器",
                        color = MidezaTextSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal
                    )
                }

                // Right side: frosted glass setup form
                Box(
                    modifier = Modifier
                        .weight(1.2f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(MidezaGlassBg)
                        .border(1.dp, MidezaBorderHighlight, RoundedCornerShape(20.dp))
                        .padding(28.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // onSubmit validates the text, sets loading and clears the old error
                    // synchronously, then runs the network test in a coroutine. This keeps the
                    // button disabled from the moment it is tapped.
                    SetupForm(
                        serverUrl = serverUrl,
                        onUrlChange = { url ->
                            serverUrl = url
                        },
                        isLoading = isLoading,
                        connectionError = connectionError,
                        onSubmit = {
                            if (serverUrl.isBlank()) {
                                // A blank or whitespace-only address sets an error message and
                                // returns from the lambda without launching any test.
                                connectionError = "請輸入伺服器網址"
                                return@SetupForm
                            }
                            isLoading = true
                            connectionError = null
                            coroutineScope.launch {
                                // Normalize URL: http:// when no scheme is given, and a trailing slash
                                val withScheme = if (serverUrl.contains("://")) serverUrl else "http://$serverUrl"
                                val normalizedUrl = if (withScheme.endsWith("/")) withScheme else "$withScheme/"
                                // Suspends until the probes finish or fail. The UI stays
                                // responsive, and the loading flag keeps the field and button
                                // disabled meanwhile.
                                val accessible = performConnectionTest(normalizedUrl)
                                if (accessible) {
                                    // Stores the normalized form, with scheme and trailing slash,
                                    // rather than the raw text the user typed.
                                    userPreferences.serverUrl = normalizedUrl
                                    isSuccess = true
                                    isLoading = false
                                    // Runs after the preference write and the state updates, all
                                    // on the coroutine's dispatcher.
                                    onSuccess()
                                } else {
                                    // Clearing loading re-enables the field and button, so the
                                    // user can edit the address and retry after seeing the
                                    // message.
                                    isLoading = false
                                    connectionError = "連線失敗，請檢查網址或網路狀態"
                                }
                            }
                        }
                    )
                }
            }
        } else {
            // Portrait layout
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MidezaGlassBg)
                    .border(1.dp, MidezaBorderHighlight, RoundedCornerShape(20.dp))
                    .padding(28.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.mideza),
                        contentDescription = "Mideza",
                        modifier = Modifier
                            .size(68.dp)
                            .clip(RoundedCornerShape(16.dp))
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Mideza",
                        color = MidezaTextPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "設定您的 Mideza 伺服器",
                        modifier = Modifier.padding(bottom = 20.dp),
                        color = MidezaTextSecondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )

                    // Same submit handling as the landscape form, including blank check,
                    // normalization, test and save. A change to one copy must be mirrored in the
                    // other to keep both orientations consistent.
                    SetupForm(
                        serverUrl = serverUrl,
                        onUrlChange = { url ->
                            serverUrl = url
                        },
                        isLoading = isLoading,
                        connectionError = connectionError,
                        onSubmit = {
                            if (serverUrl.isBlank()) {
                                connectionError = "請輸入伺服器網址"
                                return@SetupForm
                            }
                            isLoading = true
                            connectionError = null
                            coroutineScope.launch {
                                // Normalize URL: http:// when no scheme is given, and a trailing slash
                                val withScheme = if (serverUrl.contains("://")) serverUrl else "http://$serverUrl"
                                val normalizedUrl = if (withScheme.endsWith("/")) withScheme else "$withScheme/"
                                val accessible = performConnectionTest(normalizedUrl)
                                if (accessible) {
                                    userPreferences.serverUrl = normalizedUrl
                                    isSuccess = true
                                    isLoading = false
                                    onSuccess()
                                } else {
                                    isLoading = false
                                    connectionError = "連線失敗，請檢查網址或網路狀態"
                                }
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Holds no state of its own. It renders entirely from its parameters and reports text edits
 * through onUrlChange and button taps through onSubmit, so the caller decides what those do.
 */
@Composable
fun SetupForm(
    serverUrl: String,
    onUrlChange: (String) -> Unit,
    isLoading: Boolean,
    connectionError: String?,
    onSubmit: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Disabled while loading, so the address cannot change during a test. The Uri keyboard
        // type and single line suit typing a host or URL.
        OutlinedTextField(
            value = serverUrl,
            onValueChange = onUrlChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            label = { Text("伺服器網址") },
            placeholder = { Text("例如：192.168.1.100 或 myserver.example") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MidezaTextPrimary,
                unfocusedTextColor = MidezaTextPrimary,
                focusedContainerColor = Color(0x1AFFFFFF),
                unfocusedContainerColor = Color(0x0DFFFFFF),
                focusedBorderColor = MidezaPrimary,
                unfocusedBorderColor = MidezaBorderHighlight,
                focusedLabelColor = MidezaPrimaryLight,
                unfocusedLabelColor = MidezaTextSecondary
            )
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The error line appears between the field and the button only when a message is present,
        // adding its own bottom padding.
        if (connectionError != null) {
            Text(
                text = connectionError,
                color = MidezaError,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 12.dp)
            )
        }

        // The same condition, not loading and text not blank, drives the shadow, the gradient and
        // whether the box is clickable. The button's look therefore always matches whether a tap
        // does anything.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = if (!isLoading && serverUrl.isNotBlank()) 8.dp else 0.dp,
                    shape = RoundedCornerShape(12.dp),
                    spotColor = MidezaPrimaryGlow
                )
                .clip(RoundedCornerShape(12.dp))
                .then(
                    if (!isLoading && serverUrl.isNotBlank()) {
                        Modifier.background(MidezaAccentGradient)
                    } else {
                        Modifier.background(Color(0x33FFFFFF))
                    }
                )
                .clickable(enabled = !isLoading && serverUrl.isNotBlank()) {
                    // Reached only when the button is enabled, which means the text is non-blank
                    // and no test is running.
                    onSubmit()
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // While a test runs, a small spinner replaces the label inside the button.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp
                )
            } else {
                // The label is muted when the text is blank, matching the disabled background.
                Text(
                    text = "測試連線並儲存",
                    color = if (serverUrl.isNotBlank()) Color.White else MidezaTextMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

// Connection test helper
private suspend fun performConnectionTest(url: String): Boolean {
    // OkHttp's execute blocks the thread, so both probes run on Dispatchers.IO. Each builds a
    // client with 5-second connect and read timeouts, so one unreachable probe can wait several
    // seconds before failing.
    return withContext(Dispatchers.IO) {
        // First try /health
        val healthUrl = if (url.endsWith("/")) "${url}health" else "$url/health"
        // Any exception counts as a failed probe instead of propagating to the caller. This covers
        // an address that Request.Builder rejects, a DNS failure, a refused connection or a
        // timeout.
        val firstTestSuccess = try {
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(healthUrl)
                .get()
                .build()
            // use closes the response body. Only a 2xx status makes isSuccessful true, so a
            // redirect left unfollowed or an error page counts as failure.
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            false
        }

        // A healthy first probe returns at once, and the location-info fallback is never tried.
        if (firstTestSuccess) return@withContext true

        // Fallback to /api/v1/location/info if /health fails
        val locationUrl = when {
            url.endsWith("api/v1/") -> "${url}location/info"
            url.contains("/api/v1/") -> {
                if (url.endsWith("/")) "${url}location/info" else "$url/location/info"
            }
            url.endsWith("/") -> "${url}api/v1/location/info"
            else -> "$url/api/v1/location/info"
        }

        // This try expression is the last value in the withContext block. Its Boolean is the final
        // answer whenever the health probe failed.
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(locationUrl)
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            // A failed fallback probe, for any reason, makes the whole test return false. The
            // screen then shows its connection-failure message.
            false
        }
    }
}
