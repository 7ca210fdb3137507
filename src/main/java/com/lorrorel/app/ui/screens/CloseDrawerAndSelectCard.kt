package com.lorrorel.app.ui.screens

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

import com.lorrorel.app.data.model.AccountEntity

/** Fecha o drawer e abre o diálogo de fatura do cartão selecionado. */
internal suspend fun closeDrawerAndSelectCard(
    drawerState: DrawerState,
    card: AccountEntity,
    selectedCardForInvoice: MutableState<AccountEntity?>
) {
    // The card is assigned only after close returns, so the invoice dialog follows the drawer.
    drawerState.close()
    selectedCardForInvoice.value = card
}
