/*
 * Keeps the list of contexts, with a local default context of id 0 always placed first, and the
 * currently selected context. The selection is written to `UserPreferences` on every explicit
 * choice and read back from there whenever the list is reloaded. Adding a context reloads the list
 * and selects the new entry, while deleting one reloads it and falls back to the default when
 * needed.
 */
package com.mideza.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mideza.app.data.local.UserPreferences
import com.mideza.app.data.model.Context
import com.mideza.app.data.repository.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ContextViewModel(
    private val repository: MusicRepository,
    private val userPreferences: UserPreferences
) : ViewModel() {

    private val _contexts = MutableStateFlow<List<Context>>(emptyList())
    val contexts: StateFlow<List<Context>> = _contexts

    /**
     * This default stays selected only until the first `loadContexts` finishes and restores the
     * stored choice.
     */
    val selectedContext = MutableStateFlow(Context(id = 0, name = "一般"))

    init {
        loadContexts()
    }

    fun loadContexts() {
        viewModelScope.launch {
            val list = repository.getContexts()
            val allContexts = listOf(Context(id = 0, name = "一般")) + list
            _contexts.value = allContexts

            // 還原上次選取的情境
            val lastId = userPreferences.lastContextId
            val lastName = userPreferences.lastContextName
            // A stored id missing from the list still gets restored from the saved id and name.
            // For example, a `lastId` of 7 that is absent becomes `Context(7, lastName)`.
            val restored = allContexts.find { it.id == lastId }
                ?: Context(id = lastId, name = lastName)
            selectedContext.value = restored
        }
    }

    fun selectContext(context: Context) {
        selectedContext.value = context
        userPreferences.lastContextId = context.id
        userPreferences.lastContextName = context.name
    }

    fun addContext(name: String) {
        viewModelScope.launch {
            // A null result from creation leaves both the list and the selection unchanged.
            val newCtx = repository.createContext(name) ?: return@launch
            val list = repository.getContexts()
            val allContexts = listOf(Context(id = 0, name = "一般")) + list
            _contexts.value = allContexts
            selectContext(newCtx)
        }
    }

    fun deleteContext(context: Context) {
        // The default context cannot be deleted.
        if (context.id == 0) return // 預設情境無法刪除
        viewModelScope.launch {
            repository.deleteContext(context.id)
            // A deleted selection falls back to the default context before the reload.
            if (selectedContext.value.id == context.id) selectContext(Context(id = 0, name = "一般"))
            // The reload restores the selection from preferences, which by now point to the
            // default if the deleted context was selected.
            loadContexts()
        }
    }
}
