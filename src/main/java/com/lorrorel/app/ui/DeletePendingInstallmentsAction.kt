/*
 * Deletes a recurring group's unpaid installments together with the chosen entry, reversing the
 * account effect of any paid entry it deletes; ungrouped entries go to the view model's single
 * delete.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import kotlin.ranges.coerceAtLeast

internal class DeletePendingInstallmentsAction(
    private val tx: TransactionEntity,
    private val viewModel: MainViewModel,
) {
    suspend fun run() {
        val recurringGroupId = tx.recurringGroupId
        if (recurringGroupId.isNullOrBlank()) {
            viewModel.deleteTransaction(tx)
            return
        }
        val groupTransactions = viewModel.dao.getTransactionsList().filter { it.recurringGroupId == recurringGroupId }
        // With 5 installments, 2 of them paid, and the call made on a paid one, this selects the 3
        // unpaid plus that one, 4 in all.
        val toDelete = groupTransactions.filter { !it.isPaid || it.id == tx.id }

        // Revert the balance effect of paid entries that are about to be deleted
        toDelete
            .filter { it.isPaid }
            .forEach { paidTx ->
                val account = viewModel.dao.getAccountById(paidTx.accountId) ?: viewModel.dao.getAccountByInstitution(paidTx.institution)
                if (account != null) {
                    // Card purchases lower the current invoice, floored at 0.0; other expenses are
                    // undone as income, and income is undone as an expense.
                    val updated = if (paidTx.type == TransactionType.EXPENSE && paidTx.paymentMethod == PaymentMethod.CREDIT && account.type == AccountType.CREDIT_CARD) {
                        account.copy(currentInvoice = (account.currentInvoice - paidTx.amount).coerceAtLeast(0.0))
                    } else if (paidTx.type == TransactionType.EXPENSE) {
                        viewModel.applyIncomeToAccount(account, paidTx.amount)
                    } else if (paidTx.type == TransactionType.INCOME) {
                        viewModel.applyExpenseToAccount(account, paidTx.amount)
                    } else {
                        account
                    }
                    viewModel.dao.updateAccount(updated)
                }
            }

        val idsToDelete = toDelete.map { it.id }
        if (idsToDelete.isNotEmpty()) {
            viewModel.dao.deleteTransactionsByIds(idsToDelete)
            // These are the group's paid entries left in place, 5 − 4 = 1 in the example above.
            val preservedPaidCount = groupTransactions.size - idsToDelete.size
            viewModel._statusBanner.value =
                "${idsToDelete.size} parcelas restantes/futuras foram removidas ($preservedPaidCount pagas mantidas no histórico)."
        }
    }
}
