package com.lorrorel.app.ui.screens

import androidx.compose.material3.DrawerState

private suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the drawer is fully open or the animation is cancelled.
    drawerState.open()
}
