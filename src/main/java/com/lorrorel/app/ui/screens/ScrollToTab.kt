/*
 * Animates the pager to the caller's page index, suspending meanwhile.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToTab(mainPagerState: PagerState, targetTab: Int) {
    mainPagerState.animateScrollToPage(targetTab)
}
