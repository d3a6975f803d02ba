package com.mideza.app.ui.screens

import androidx.compose.foundation.pager.PagerState

/** Animate the pager to page 0. */
internal suspend fun animateToPageZero(pagerState: PagerState) {
    // Already resting on page 0, this returns at once without animating.
    pagerState.animateScrollToPage(0)
}
