/*
 * Suspends until the drawer finishes closing, then returns.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.material3.DrawerState

/**
 * Fecha o drawer.
 */
internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
