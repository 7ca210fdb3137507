/*
 * Renders one transaction of a lazy list inside a swipe box, wrapping the item at the given index
 * in a TransactionRowCard. The card's bill-to-pay and link-origin actions only write that
 * transaction into the two shared MutableState holders, while edit and delete forward it to the
 * request callbacks. A swipe in either direction also calls one of those requests, but the swipe
 * state never accepts the change, so the row stays in place and the caller decides what happens
 * next.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.TransactionEntity

internal class TransactionsByDayItemContent(
    private val items: List<TransactionEntity>,
    private val onRequestDeleteTransaction: (TransactionEntity) -> Unit,
    private val onRequestEditTransaction: (TransactionEntity) -> Unit,
    private val accounts: List<AccountEntity>,
    private val onOpenCardInvoice: (AccountEntity) -> Unit,
    private val billToPayState: MutableState<TransactionEntity?>,
    private val txToLinkOriginState: MutableState<TransactionEntity?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val t = items[index]
        val row: @Composable () -> Unit = {
            val onBillToPay = remember(t) { {
                // Writing a non-null value here is the whole effect; whatever reads billToPayState
                // reacts to it.
                billToPayState.value = t
            } }
            val onLinkOrigin = remember(t) { {
                txToLinkOriginState.value = t
            } }
            val onEdit = remember(onRequestEditTransaction, t) { { onRequestEditTransaction(t) } }
            val onDelete = remember(onRequestDeleteTransaction, t) { { onRequestDeleteTransaction(t) } }
            TransactionRowCard(
                tx = t,
                accounts = accounts,
                onBillToPay = onBillToPay,
                onLinkOrigin = onLinkOrigin,
                onEdit = onEdit,
                onDelete = onDelete,
                onOpenCardInvoice = onOpenCardInvoice
            )
        }
        // Deslizar dispara excluir/editar, mas o item nunca é de fato dispensado.
        val dismissState = rememberSwipeToDismissBoxState(
            confirmValueChange = remember(onRequestDeleteTransaction, t, onRequestEditTransaction) {
                { value ->
                    when (value) {
                        // StartToEnd is a drag toward the end edge, which is rightward in
                        // left-to-right layouts, and it maps to delete; the opposite drag maps to
                        // edit.
                        SwipeToDismissBoxValue.StartToEnd -> onRequestDeleteTransaction(t)
                        SwipeToDismissBoxValue.EndToStart -> onRequestEditTransaction(t)
                        SwipeToDismissBoxValue.Settled -> Unit
                    }
                    // Returning false for every value means a deleted transaction disappears only
                    // once items no longer contains it.
                    false
                }
            }
        )

        // Both directions are enabled, and the background reads the same state, so it can follow
        // the current drag.
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = { SwipeBackgroundContent(dismissState = dismissState) },
            content = { row() },
            enableDismissFromStartToEnd = true,
            enableDismissFromEndToStart = true
        )
    }
}
