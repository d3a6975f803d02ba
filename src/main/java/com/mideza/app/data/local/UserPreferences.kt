/*
 * Persists login, session, theme, listening-context, last-playback, queue and search-history
 * settings as key-value pairs in Android SharedPreferences. Almost everything lives in one plain
 * preference file; only the saved password goes to a second store, built with a keystore-backed
 * master key, or to a plain fallback file if that setup throws. Setters commit with apply(), so
 * later reads in the same process see the new value at once while the disk write happens in the
 * background. The queue and search history are kept as Gson JSON strings and decoded on each read,
 * yielding an empty list when the value is missing or cannot be parsed.
 */
package com.mideza.app.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.mideza.app.data.model.Song

// 播放设置
private const val KEY_LAST_SONG_ID: String = "last_song_id"

/**
 * Written with putFloat, so it must be read back with getFloat; any other typed getter on this key
 * throws ClassCastException.
 */
private const val KEY_LAST_POSITION: String = "last_position_seconds"

/**
 * Wall-clock milliseconds taken when saveLastPlayback runs.
 */
private const val KEY_LAST_PLAYBACK_TIME: String = "last_playback_time"

private const val KEY_LAST_PLAYBACK_MODE: String = "last_playback_mode"

private const val KEY_LAST_PLAYBACK_STATE: String = "last_playback_state"

/**
 * SharedPreferences 本地存储管理器
 */
class UserPreferences(context: Context) {

    /**
     * Holds every value here except savedPassword.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    // 安全存储实例
    private val encryptedPrefs: SharedPreferences = try {
        // Any exception from building the key or the encrypted store makes this field use the
        // ordinary file secure_prefs_fallback instead, and the rest of the class reads and writes
        // it the same way.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // 如果初始化失败，回退到普通存储
        // 生产环境可以考虑记录错误日志
        context.getSharedPreferences("secure_prefs_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Empty string, never null, when no URL has been stored.
     */
    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) = prefs.edit().putString("server_url", value).apply()

    /**
     * Reads as 1 until a user id is written.
     */
    var userId: Int
        get() = prefs.getInt("user_id", 1)
        set(value) = prefs.edit().putInt("user_id", value).apply()

    var username: String?
        get() = prefs.getString("username", null)
        set(value) = prefs.edit().putString("username", value).apply()

    var displayName: String?
        get() = prefs.getString("display_name", null)
        set(value) = prefs.edit().putString("display_name", value).apply()

    var savedUsername: String?
        get() = prefs.getString("saved_username", null)
        set(value) = prefs.edit().putString("saved_username", value).apply()

    /**
     * Assigning null removes the entry, as with the other nullable setters here.
     */
    var savedPassword: String?
        get() = encryptedPrefs.getString("saved_password", null)
        set(value) = encryptedPrefs.edit().putString("saved_password", value).apply()

    var rememberPassword: Boolean
        get() = prefs.getBoolean("remember_password", false)
        set(value) = prefs.edit().putBoolean("remember_password", value).apply()

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var isLoggedIn: Boolean
        get() = prefs.getBoolean("is_logged_in", false)
        set(value) = prefs.edit().putBoolean("is_logged_in", value).apply()

    var hasDoneSurvey: Boolean
        get() = prefs.getBoolean("has_done_survey", false)
        set(value) = prefs.edit().putBoolean("has_done_survey", value).apply()

    var themeMode: String
        get() = prefs.getString("theme_mode", "system") ?: "system"
        set(value) = prefs.edit().putString("theme_mode", value).apply()

    var lastMode: String?
        get() = prefs.getString("last_context_mode", null)
        set(value) = prefs.edit().putString("last_context_mode", value).apply()

    var lastState: String?
        get() = prefs.getString("last_context_state", null)
        set(value) = prefs.edit().putString("last_context_state", value).apply()

    var lastStateName: String?
        get() = prefs.getString("last_context_state_name", null)
        set(value) = prefs.edit().putString("last_context_state_name", value).apply()

    /**
     * The defaults 0 and "一般" match the defaults of the Context model.
     */
    var lastContextId: Int
        get() = prefs.getInt("last_context_id", 0)
        set(value) = prefs.edit().putInt("last_context_id", value).apply()

    var lastContextName: String
        get() = prefs.getString("last_context_name", "一般") ?: "一般"
        set(value) = prefs.edit().putString("last_context_name", value).apply()

    /** 最后一次看到的 App 版本号 */
    var lastSeenAppVersion: String
        get() = prefs.getString("last_seen_app_version", "") ?: ""
        set(value) = prefs.edit().putString("last_seen_app_version", value).apply()

    var hasSeenOnboarding: Boolean
        get() {
            // When the flag was never written, an existing session counts as having seen
            // onboarding; e.g. a stored non-empty token gives true and writes the flag, so later
            // reads take the plain getBoolean path.
            if (!prefs.contains("has_seen_onboarding")) {
                val hasSession = !token.isNullOrEmpty() || isLoggedIn
                if (hasSession) {
                    prefs.edit().putBoolean("has_seen_onboarding", true).apply()
                    return true
                }
                return false
            }
            return prefs.getBoolean("has_seen_onboarding", false)
        }
        set(value) = prefs.edit().putBoolean("has_seen_onboarding", value).apply()

    /**
     * All five keys go through one editor and one apply(), so they are stored together; passing
     * null for mode or state removes that key.
     */
    fun saveLastPlayback(songId: String, positionSeconds: Float, mode: String? = null, state: String? = null) {
        prefs.edit().apply {
            putString(KEY_LAST_SONG_ID, songId)
            putFloat(KEY_LAST_POSITION, positionSeconds)
            putLong(KEY_LAST_PLAYBACK_TIME, System.currentTimeMillis())
            putString(KEY_LAST_PLAYBACK_MODE, mode)
            putString(KEY_LAST_PLAYBACK_STATE, state)
            apply()
        }
    }

    /**
     * This and the getters below read what saveLastPlayback wrote, with null, 0 or 0f when nothing
     * is stored.
     */
    val lastSongId: String?
        get() = prefs.getString(KEY_LAST_SONG_ID, null)

    val lastPlaybackTime: Long
        get() = prefs.getLong(KEY_LAST_PLAYBACK_TIME, 0)

    val lastPositionSeconds: Float
        get() = prefs.getFloat(KEY_LAST_POSITION, 0f)

    val lastPlaybackMode: String?
        get() = prefs.getString(KEY_LAST_PLAYBACK_MODE, null)

    val lastPlaybackState: String?
        get() = prefs.getString(KEY_LAST_PLAYBACK_STATE, null)

    // 播放队列持久化
    private val KEY_LAST_QUEUE_JSON = "last_queue_json"

    /**
     * Keeps only the first 60 songs; a 100-song queue stores indices 0 to 59. If serialization
     * throws, the previously saved queue stays as it was.
     */
    fun saveQueue(queue: List<Song>) {
        // 只保存前 60 首
        val subList = queue.take(60)
        try {
            val json = com.google.gson.Gson().toJson(subList)
            prefs.edit().putString(KEY_LAST_QUEUE_JSON, json).apply()
        } catch (e: Exception) {
            // 忽略序列化错误
        }
    }

    fun getSavedQueue(): List<Song> {
        val json = prefs.getString(KEY_LAST_QUEUE_JSON, null) ?: return emptyList()
        return try {
            // The anonymous TypeToken subclass keeps the List<Song> element type so Gson can
            // decode into Song objects.
            val type = object : com.google.gson.reflect.TypeToken<List<Song>>() {}.type
            com.google.gson.Gson().fromJson<List<Song>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The playback-time key is not removed here, so lastPlaybackTime keeps its last value after
     * this call.
     */
    fun clearLastPlayback() {
        prefs.edit().apply {
            remove(KEY_LAST_SONG_ID)
            remove(KEY_LAST_POSITION)
            remove(KEY_LAST_PLAYBACK_MODE)
            remove(KEY_LAST_PLAYBACK_STATE)
            remove(KEY_LAST_QUEUE_JSON) // 清除队列
            apply()
        }
    }

    // 搜索历史管理
    private val KEY_SEARCH_HISTORY = "search_history_json"

    fun getSearchHistory(): List<String> {
        val json = prefs.getString(KEY_SEARCH_HISTORY, null) ?: return emptyList()
        return try {
            val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
            com.google.gson.Gson().fromJson<List<String>>(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Case-insensitive de-duplication, newest first, at most 10 entries: history ["Jazz", "pop"]
     * with query " POP " becomes ["POP", "Jazz"].
     */
    fun saveSearchQuery(query: String) {
        val trimmed = query.trim()
        if (trimmed.isBlank()) return
        val current = getSearchHistory().toMutableList()
        // 移除重复项
        current.removeAll { it.equals(trimmed, ignoreCase = true) }
        // 添加到头部
        current.add(0, trimmed)
        // 限制数量
        val limited = if (current.size > 10) current.take(10) else current
        
        val json = com.google.gson.Gson().toJson(limited)
        prefs.edit().putString(KEY_SEARCH_HISTORY, json).apply()
    }

    /**
     * Matches exactly and case-sensitively, without trimming, so only an entry equal to the given
     * string is removed.
     */
    fun removeSearchQuery(query: String) {
        val current = getSearchHistory().toMutableList()
        current.removeAll { it == query }
        val json = com.google.gson.Gson().toJson(current)
        prefs.edit().putString(KEY_SEARCH_HISTORY, json).apply()
    }

    fun clearSearchHistory() {
        prefs.edit().remove(KEY_SEARCH_HISTORY).apply()
    }

    /**
     * Wipes both stores, including login state, theme and the onboarding flag.
     */
    fun clear() {
        prefs.edit().clear().apply()
        encryptedPrefs.edit().clear().apply()
    }
}
