/*
 * After waiting the given minutes, looks up the current mode and state and, only if that state has
 * fatigue options, publishes a prompt listing them; otherwise nothing is shown.
 */
package com.mideza.app.ui.viewmodel

import kotlinx.coroutines.delay

internal suspend fun PlayerViewModel.fatigueTimerPrompt(minutes: Int) {
    delay(minutes * 60 * 1000L)
    // Mode and state are read after the wait, so the prompt matches what is active when it fires.
    val currentModeValue = currentMode.value
    val currentStateValue = currentState.value
    val modeData = availableModes.value.find { it.mode == currentModeValue }
    val stateData = modeData?.states?.find { it.state == currentStateValue }
    val fatigueOpts = stateData?.fatigueOptions ?: emptyList()
    if (fatigueOpts.isNotEmpty()) {
        val stateName = stateData?.name ?: ""
        fatiguePrompt.value = FatiguePromptData(
            "☕ ${stateName}專注疲勞提醒",
            "您已專注了 $minutes 分鐘，要為您切換推薦或稍作休息嗎？",
            fatigueOpts,
        )
    }
}
