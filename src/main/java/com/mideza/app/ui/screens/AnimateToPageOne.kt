package com.mideza.app.ui.screens

import androidx.compose.foundation.pager.PagerState

/** Animate the pager to page 1. */
internal suspend fun animateToPageOne(pagerState: PagerState) {
    // Returns only once the animation ends or the calling coroutine is cancelled.
    pagerState.animateScrollToPage(1)
}
