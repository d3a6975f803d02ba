/*
 * Runs the startup sequence once a login is confirmed. It first awaits the cross-device playback
 * callback, then decides whether to flag the What's New dialog (fetching release notes off the
 * caller's thread), flags onboarding, and finally tries to resume the last song. Results are
 * delivered by writing to the passed-in Compose MutableState holders and by calling
 * PlayerViewModel, not through a return value. The steps run strictly in order within one
 * coroutine.
 */
package com.mideza.app

import androidx.compose.runtime.MutableState
import com.mideza.app.data.api.ApiClient
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.repository.MusicRepository
import com.mideza.app.ui.components.UpdateHighlightCategory
import com.mideza.app.ui.components.VersionReleaseInfo
import com.mideza.app.ui.viewmodel.AuthViewModel
import com.mideza.app.ui.viewmodel.PlayerViewModel
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first

import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class StartupCheck(
    private val checkCrossDevicePlayback: suspend () -> Unit,
    private val userPreferences: UserPreferences,
    private val playerViewModel: PlayerViewModel,
    private val musicRepository: MusicRepository,
    private val authViewModel: AuthViewModel,
    private val whatsNewReleaseInfo: MutableState<VersionReleaseInfo?>,
    private val showWhatsNewDialog: MutableState<Boolean>,
    private val showOnboardingDialog: MutableState<Boolean>,
    private val showHandoffDialog: MutableState<Boolean>
) {
    suspend fun run() {
        // Waits at most 3000 ms for isLoggedIn to emit true. A timeout yields null, which becomes
        // false and ends startup with no dialogs and no playback restore.
        val loggedIn = withTimeoutOrNull(3000) {
            authViewModel.isLoggedIn.first { it }
        } ?: false
        if (!loggedIn) return

        // Cross-device playback check runs BEFORE handoff restore
        checkCrossDevicePlayback()

        // What's New Check
        val currentVersion = "1.8.9"
        val lastSeenVersion = userPreferences.lastSeenAppVersion
        if (lastSeenVersion != currentVersion) {
            try {
                val locale = Locale.getDefault().toLanguageTag()
                // The network fetch is moved to the IO dispatcher so the caller's context,
                // possibly the main thread, is not blocked.
                val info = withContext(Dispatchers.IO) {
                    ApiClient.fetchVersionInfo(locale)
                }
                try {
                    val release = info.currentRelease
                    // Release info is only replaced when at least one highlight exists; missing
                    // fields fall back to fixed defaults.
                    if (release != null && !release.highlights.isNullOrEmpty()) {
                        val categories = release.highlights.map {
                            UpdateHighlightCategory(
                                category = it.category ?: "new",
                                tag = it.tag ?: "🚀 全新功能",
                                items = it.items ?: emptyList()
                            )
                        }
                        whatsNewReleaseInfo.value = VersionReleaseInfo(
                            version = release.version ?: currentVersion,
                            title = release.title ?: "新版本更新亮點",
                            releaseDate = release.releaseDate ?: "",
                            categories = categories
                        )
                    }
                } catch (e: Exception) {
                    // Fallback gracefully if parsing fails
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the startup coroutine is not swallowed by the
                // generic Exception catch below, which would let the remaining steps run.
                throw e
            } catch (e: Exception) {
                // Fallback gracefully if network fails
            }
            // Set even after a fetch or parse failure, so the dialog can open with
            // whatsNewReleaseInfo left unchanged.
            showWhatsNewDialog.value = true
        }

        // Onboarding Check
        if (!userPreferences.hasSeenOnboarding) {
            showOnboardingDialog.value = true
        }

        // Handoff restoration: restore playback only if dialog not already showing and nothing is playing
        val handoffSongId = userPreferences.lastSongId
        val handoffPosition = userPreferences.lastPositionSeconds
        val handoffPlayMode = userPreferences.lastPlaybackMode
        val handoffPlayState = userPreferences.lastPlaybackState
        val historyMode = userPreferences.lastMode
        val historyState = userPreferences.lastState
        // Restore only happens when the saved handoff mode and state equal the recorded history
        // mode and state. A handoff mode that differs from the history mode skips restoring
        // entirely.
        val isSameCategory = handoffPlayMode == historyMode && handoffPlayState == historyState
        // showHandoffDialog is read only after the cross-device callback has returned. A song that
        // is already playing also blocks the restore.
        if (!showHandoffDialog.value && playerViewModel.currentSong.value == null && isSameCategory && handoffSongId != null) {
            if (historyMode == "world_radio") {
                val songs = musicRepository.getWorldDiscoveryRadio(limit = 20)
                if (songs.isNotEmpty()) {
                    // Target priority is a match within the 20 radio songs, then a lookup by id,
                    // then the first radio song. Example: radio [A,B] with saved C found by id
                    // gives section [C,A,B], starting C at the saved position.
                    val targetSong = songs.find { it.songId == handoffSongId }
                        ?: musicRepository.getSongById(handoffSongId)
                        ?: songs.first()
                    val section = if (songs.any { it.songId == targetSong.songId }) {
                        songs
                    } else {
                        listOf(targetSong) + songs
                    }
                    playerViewModel.playFromSection(section, targetSong, handoffPosition)
                } else {
                    // With an empty radio list, the saved song plays on its own. If the id lookup
                    // returns null, nothing plays.
                    musicRepository.getSongById(handoffSongId)?.let {
                        playerViewModel.playSong(it, startPositionSeconds = handoffPosition)
                    }
                }
            } else {
                val savedQueue = userPreferences.getSavedQueue()
                val targetSong = savedQueue.find { it.songId == handoffSongId }
                    ?: musicRepository.getSongById(handoffSongId)
                if (targetSong != null) {
                    // An empty saved queue falls back to a one-song queue. historyMode and
                    // historyState are passed along with it.
                    val section = savedQueue.ifEmpty { listOf(targetSong) }
                    playerViewModel.playHandoff(section, targetSong, handoffPosition, historyMode, historyState)
                }
            }
        }
    }
}
