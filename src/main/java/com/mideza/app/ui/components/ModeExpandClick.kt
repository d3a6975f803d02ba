package com.mideza.app.ui.components

import androidx.compose.runtime.MutableState
import com.mideza.app.data.model.ContextMode

// Collapses the mode if it is already expanded, otherwise expands it.
class ModeExpandClick(
    private val isExpanded: Boolean,
    private val modeItem: ContextMode,
    private val expandedMode: MutableState<String?>,
) : Function0<Unit> {
    /**
     * Only one mode name is held in the shared state, so expanding this mode collapses whichever
     * mode was open before.
     */
    override fun invoke() {
        expandedMode.value = if (isExpanded) null else modeItem.mode
    }
}
