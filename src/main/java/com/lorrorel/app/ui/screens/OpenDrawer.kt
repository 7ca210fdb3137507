/*
 * Suspends the caller while the drawer animates open.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
