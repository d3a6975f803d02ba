/*
 * Suspend action, run in a coroutine, that animates the given list state back to its first item.
 */
package com.mideza.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class SearchScrollToTop(
    private val listState: LazyListState
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listState.animateScrollToItem(0)
    }
}
