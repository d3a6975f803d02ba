package com.mideza.app.ui.screens

import androidx.compose.foundation.pager.PagerState

/** Animate the pager to a given page index. */
internal suspend fun animateToPage(
    pagerState: PagerState,
    pageIdx: Int,
) {
    // An out-of-range pageIdx is coerced to the nearest valid page, not rejected.
    pagerState.animateScrollToPage(pageIdx)
}
