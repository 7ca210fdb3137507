/*
 * Closes the drawer, then clears any pending transaction edit and shows the add-bill dialog.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import com.lorrorel.app.data.model.TransactionEntity

internal suspend fun closeDrawerAndAddBill(
    drawerState: DrawerState,
    txPendingEdit: MutableState<TransactionEntity?>,
    showAddBillDialog: MutableState<Boolean>
) {
    drawerState.close()
    // Cleared before the dialog opens, so no earlier transaction stays attached.
    txPendingEdit.value = null
    showAddBillDialog.value = true
}
