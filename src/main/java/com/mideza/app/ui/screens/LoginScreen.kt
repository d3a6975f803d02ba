/*
 * Shows a login page that puts a logo beside a credentials form in landscape, and stacks both
 * inside one card in portrait, with both layouts hosting the same form. The form keeps the typed
 * username and password in local Compose state, seeded from the view model's saved values, and
 * sends them to AuthViewModel.login when the button is tapped. AuthViewModel.loginState drives the
 * rest. Loading disables the button and shows a spinner, Error prints its message above the
 * button, and Success makes the outer screen call onLoginSuccess each time the state changes into
 * it.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mideza.app.R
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
import com.mideza.app.ui.viewmodel.AuthViewModel

/**
 * Screen entry point. It holds no text state of its own; it only picks the layout and reacts to a
 * successful login, leaving input and the login call to LoginForm.
 */
@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onLoginSuccess: () -> Unit
) {
    // Read through the composition local, so a configuration change that alters orientation
    // recomposes this function and switches branches.
    val config = LocalConfiguration.current
    // Any orientation other than landscape, including an undefined one, falls through to the
    // portrait branch.
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // 背景漸層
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
        // LoginForm sits at a different position in each branch, so typed field contents and the
        // password toggle do not carry over when the layout switches; they restart from the saved
        // values.
        if (isLandscape) {
            // 橫屏：左右分割，Logo在左，表單在右
            Row(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // 左側 Logo
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Landscape uses a slightly larger logo and title (72 dp, 24 sp) than the
                    // portrait card (68 dp, 22 sp).
                    Image(
                        painter = painterResource(id = R.drawable.mideza),
                        contentDescription = "Mideza",
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(16.dp))
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("Mideza", color = MidezaTextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text("智慧音樂串流平台", color = MidezaTextSecondary, fontSize = 14.sp)
                }
                // Weights 1f and 1.2f split the row width left after padding, so this card gets
                // 1.2/2.2, about 55 percent, and the logo column about 45 percent.
                Box(
                    modifier = Modifier
                        .weight(1.2f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(color = MidezaGlassBg)
                        .border(1.dp, MidezaBorderHighlight, RoundedCornerShape(20.dp))
                        .padding(28.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Same form call as the portrait branch, so both layouts behave identically
                    // apart from placement.
                    LoginForm(viewModel = viewModel)
                }
            }
        } else {
            // 直屏：卡片內含 Logo 與表單
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(color = MidezaGlassBg)
                    .border(1.dp, MidezaBorderHighlight, RoundedCornerShape(20.dp))
                    .padding(28.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // In portrait the logo and titles live inside the card above the form, unlike
                // landscape where they sit outside it.
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Mideza Logo
                    Image(
                        painter = painterResource(id = R.drawable.mideza),
                        contentDescription = "Mideza",
                        modifier = Modifier
                            .size(68.dp)
                            .clip(RoundedCornerShape(16.dp))
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text("Mideza", color = MidezaTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    // The bottom padding separates the subtitle from the form's first field, since
                    // no Spacer follows it.
                    Text("智慧音樂串流平台", color = MidezaTextSecondary, fontSize = 13.sp, modifier = Modifier.padding(bottom = 20.dp))
                    LoginForm(viewModel = viewModel)
                }
            }
        }
    }

    // 登入成功
    val loginState by viewModel.loginState.collectAsState()
    // Keyed on the state value, the effect restarts each time loginState changes and fires the
    // callback only when the new value is Success. If the state is already Success at first
    // composition, the callback runs at once.
    LaunchedEffect(loginState) {
        if (loginState is AuthViewModel.LoginState.Success) {
            onLoginSuccess()
        }
    }
}

/**
 * Holds the editable credentials and issues the login request. It collects loginState itself, so
 * it can show errors and loading without anything passed down from the parent screen.
 */
@Composable
fun LoginForm(viewModel: AuthViewModel) {
    val loginState by viewModel.loginState.collectAsState()
    val savedUsername by viewModel.savedUsername.collectAsState()
    val savedPassword by viewModel.savedPassword.collectAsState()

    // remember has no key, so only the saved value present at first composition seeds the field. A
    // later emission of savedUsername does not overwrite what is shown or typed.
    var username by remember { mutableStateOf(savedUsername) }
    // Same seeding rule as the username, applied to the saved password.
    var password by remember { mutableStateOf(savedPassword) }
    // Starts masked each time the form enters composition, including after a layout switch.
    var showPassword by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 帳號
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("帳號") },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentType = ContentType.Username },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
                autoCorrectEnabled = false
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
                unfocusedLabelColor = MidezaTextSecondary,
                focusedLabelColor = MidezaPrimaryLight
            )
        )

        Spacer(modifier = Modifier.height(14.dp))

        // 密碼
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密碼") },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentType = ContentType.Password },
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { showPassword = !showPassword }) {
                    // The icon shows Visibility while the text is revealed and VisibilityOff while
                    // it is masked. The same flag picks the field's visualTransformation, so icon
                    // and masking always agree.
                    Icon(
                        imageVector = if (showPassword) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        contentDescription = null,
                        tint = MidezaTextSecondary
                    )
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                autoCorrectEnabled = false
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
                unfocusedLabelColor = MidezaTextSecondary,
                focusedLabelColor = MidezaPrimaryLight
            )
        )

        // This fixed gap sits before the error text, or directly before the button when there is
        // no error.
        Spacer(modifier = Modifier.height(16.dp))

        // 錯誤提示
        if (loginState is AuthViewModel.LoginState.Error) {
            // The cast is needed because loginState is a delegated property, and Kotlin does not
            // smart-cast delegated properties after an is check.
            Text(
                text = (loginState as AuthViewModel.LoginState.Error).message,
                color = MidezaError,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 12.dp)
            )
        }

        // 登入按鈕
        val isEnabled = loginState !is AuthViewModel.LoginState.Loading
            && username.isNotBlank() && password.isNotBlank()

        // Enabled requires a state other than Loading and both fields non-blank, where
        // whitespace-only text counts as blank. For example, username "a" with password "   "
        // leaves the button disabled: no shadow, a flat translucent fill and muted text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = if (isEnabled) 8.dp else 0.dp,
                    shape = RoundedCornerShape(12.dp),
                    spotColor = MidezaPrimaryGlow
                )
                .clip(RoundedCornerShape(12.dp))
                .then(
                    if (isEnabled) Modifier.background(MidezaAccentGradient)
                    else Modifier.background(Color(0x33FFFFFF))
                )
                .clickable(enabled = isEnabled) {
                    // Passes the field values untrimmed, so leading or trailing spaces reach login
                    // exactly as typed.
                    viewModel.login(username, password)
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // Loading replaces the label with a spinner. The same state already turned off the
            // click handler above, so this button cannot start a second request while the spinner
            // shows.
            if (loginState is AuthViewModel.LoginState.Loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp
                )
            } else {
                // When the button is disabled only because a field is blank, the label stays but
                // switches to the muted color.
                Text(
                    "登入音樂庫",
                    color = if (isEnabled) Color.White else MidezaTextMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
