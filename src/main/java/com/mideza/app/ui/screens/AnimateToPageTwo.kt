package com.mideza.app.ui.screens

import androidx.compose.foundation.pager.PagerState

/** Animate the pager to page 2. */
internal suspend fun animateToPageTwo(pagerState: PagerState) {
    // Suspends until the scroll settles; an index past the last page is clamped.
    pagerState.animateScrollToPage(2)
}
