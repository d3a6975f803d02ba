/*
 * Drives sign-in and sign-out for the UI, exposing login progress, the logged-in flag and the
 * display name as StateFlows seeded from UserPreferences at construction. login runs in
 * viewModelScope: it publishes Loading, awaits the repository, and on success writes the user
 * record to preferences before publishing Success. logout wipes preferences and resets every flow
 * at once, while the server call runs in the background. Remember-password fields are filled in
 * init and written back only after a successful login.
 */
package com.mideza.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mideza.app.R
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AuthViewModel(
    application: Application,
    private val repository: MusicRepository,
    private val userPreferences: UserPreferences
) : AndroidViewModel(application) {

    /**
     * The UI state goes from Idle to Loading, then to Success or Error, and only logout sets it
     * back to Idle.
     */
    sealed class LoginState {
        object Idle : LoginState()
        object Loading : LoginState()
        data class Success(val userId: Int, val username: String) : LoginState()
        data class Error(val message: String) : LoginState()
    }

    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState

    private val _isLoggedIn = MutableStateFlow(userPreferences.isLoggedIn)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn

    // 用戶顯示名稱，從 UserPreferences 讀取快取
    private val _displayName = MutableStateFlow(
        userPreferences.displayName?.takeIf { it.isNotBlank() }
            ?: userPreferences.username
            ?: ""
    )
    val displayName: StateFlow<String> = _displayName

    // 記住密碼相關狀態（登入成功時才寫入 UserPreferences）
    val savedUsername = MutableStateFlow("")

    val savedPassword = MutableStateFlow("")

    val rememberPassword = MutableStateFlow(false)

    val rememberUsername = MutableStateFlow(false)

    init {
        // 啟動時載入已保存的帳號密碼
        if (userPreferences.rememberPassword) {
            savedUsername.value = userPreferences.savedUsername ?: ""
            savedPassword.value = userPreferences.savedPassword ?: ""
            rememberPassword.value = true
        }
    }

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _loginState.value = LoginState.Loading
            val result = repository.login(username, password)
            // Both checks are needed because userId is passed into Success as a non-null Int, so
            // status "ok" with a null userId counts as a failure.
            if (result.status == "ok" && result.userId != null) {
                // 儲存用戶資訊到 UserPreferences（持久化，App 重新開就自動登入）
                userPreferences.userId = result.userId
                userPreferences.username = result.username
                userPreferences.displayName = result.displayName
                userPreferences.token = result.token
                userPreferences.isLoggedIn = true

                _isLoggedIn.value = true
                // 優先用 displayName，沒有就用 username
                _displayName.value = result.displayName?.takeIf { it.isNotBlank() } ?: result.username ?: username
                // 記住密碼：登入成功後保存
                if (rememberPassword.value) {
                    userPreferences.savedUsername = username
                    userPreferences.savedPassword = password
                    userPreferences.rememberPassword = true
                } else {
                    // 沒有勾選，清除舊資料
                    userPreferences.savedUsername = null
                    userPreferences.savedPassword = null
                    userPreferences.rememberPassword = false
                }
                _loginState.value = LoginState.Success(result.userId, result.username ?: username)
            } else {
                // The server's message is preferred, and the localized login_error_failed text is
                // the fallback.
                _loginState.value = LoginState.Error(
                    result.message ?: getApplication<Application>().getString(R.string.login_error_failed)
                )
            }
        }
    }

    fun logout() {
        // The token is read before clear() below, so the background call still gets it even though
        // preferences are wiped at once.
        val token = userPreferences.token
        if (token != null) {
            viewModelScope.launch {
                repository.logout(token)
            }
        }
        userPreferences.clear()
        _loginState.value = LoginState.Idle
        _isLoggedIn.value = false
        _displayName.value = ""
    }

    // 刷新顯示名稱，空白時改用 username
    fun refreshDisplayName(newName: String) {
        _displayName.value = newName.takeIf { it.isNotBlank() } ?: userPreferences.username ?: ""
        // Blank input is stored as null, so the next time this class is built the displayName
        // initializer falls back to username.
        userPreferences.displayName = newName.ifBlank { null }
    }

}
