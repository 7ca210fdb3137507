/*
 * Deletes every transaction in the given entry's recurring group, first reversing each paid item's
 * effect on its account, then removing the whole group by id and showing a banner; entries without
 * a group id go through deleteTransaction instead.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType

suspend fun MainViewModel.deleteTransactionGroupWithBalance(tx: TransactionEntity) {
        val groupId = tx.recurringGroupId
        if (groupId.isNullOrBlank()) {
            deleteTransaction(tx)
            return
        }
        
        // Carrega todos os lançamentos da lista que pertencem ao mesmo grupo
        val groupTransactions = dao.getTransactionsList().filter { it.recurringGroupId == groupId }
        for (item in groupTransactions) {
            if (item.isPaid) {
                // Falls back to the institution lookup; if neither finds an account, that item's
                // balance effect is left untouched.
                val account = dao.getAccountById(item.accountId) ?: dao.getAccountByInstitution(item.institution)
                if (account != null) {
                    var updatedAccount = account
                    if (item.type == TransactionType.EXPENSE) {
                        // Credit-card spending is undone on currentInvoice, floored at zero: an
                        // invoice of 50 minus an amount of 80 gives 0.
                        if (item.paymentMethod == PaymentMethod.CREDIT && account.type == AccountType.CREDIT_CARD) {
                            updatedAccount = account.copy(currentInvoice = (account.currentInvoice - item.amount).coerceAtLeast(0.0))
                        } else {
                            // Reversal swaps direction: expenses are added back as income, and
                            // incomes are taken out as expenses.
                            updatedAccount = applyIncomeToAccount(account, item.amount)
                        }
                    } else if (item.type == TransactionType.INCOME) {
                        updatedAccount = applyExpenseToAccount(account, item.amount)
                    }
                    dao.updateAccount(updatedAccount)
                }
            }
        }
        dao.deleteTransactionsByGroupId(groupId)
        _statusBanner.value = "Todas as parcelas/recorrências de '${tx.merchant}' foram removidas!"
    }
