/*
 * Wraps one state choice as a click handler that takes no arguments.
 */
package com.mideza.app.ui.components

import com.mideza.app.data.model.ContextMode
import com.mideza.app.data.model.ContextStateOption

class ModeSelectClick(
    private val onSelectMode: (mode: String, state: String, label: String) -> Unit,
    private val modeItem: ContextMode,
    private val stateOption: ContextStateOption,
    private val onDismiss: () -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Passes the mode id, the state value and the state name as the label.
        onSelectMode(modeItem.mode, stateOption.state, stateOption.name)
        // Dismissal runs only after the selection is reported.
        onDismiss()
    }
}
