/*
 * Holds the title, message and option list for a focus-fatigue prompt.
 */
package com.mideza.app.ui.viewmodel

import com.mideza.app.data.model.FatigueOption

data class FatiguePromptData(
    val title: String = "☕ 專注疲勞提醒",
    val message: String = "已經專注一段時間囉，想稍微放鬆一下嗎？",
    val options: List<FatigueOption>
)
