package com.lorrorel.app.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.DrawerState

/**
 * Fecha o drawer e rola o pager para a página indicada.
 */
internal suspend fun closeDrawerAndScrollToTab(
    drawerState: DrawerState,
    mainPagerState: PagerState,
    tab: Int
) {
    // The page scroll starts only after the drawer has finished closing.
    drawerState.close()
    mainPagerState.animateScrollToPage(tab)
}
