package com.lorrorel.app.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

/** Fecha o drawer e abre o diálogo de revisão de duplicados. */
internal suspend fun closeDrawerAndShowDuplicateReview(
    drawerState: DrawerState,
    showDuplicateReviewDialog: MutableState<Boolean>
) {
    // The dialog flag is set only once the drawer has finished closing.
    drawerState.close()
    showDuplicateReviewDialog.value = true
}
