/*
 * Animates the pager to index 1, its second page.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToSecondPage(mainPagerState: PagerState) {
    mainPagerState.animateScrollToPage(1)
}
