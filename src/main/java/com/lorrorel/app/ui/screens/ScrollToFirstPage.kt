package com.lorrorel.app.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * Rola o pager para a primeira página.
 */
internal suspend fun scrollToFirstPage(mainPagerState: PagerState) {
    // Suspends until page 0 is reached or the animated scroll is interrupted.
    mainPagerState.animateScrollToPage(0)
}
