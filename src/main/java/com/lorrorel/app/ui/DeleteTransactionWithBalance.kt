package com.lorrorel.app.ui

import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType

/**
 * Only paid entries changed an account, so only those are reversed before deletion. Unpaid ones
 * are just removed.
 */
suspend fun MainViewModel.deleteTransactionWithBalance(tx: TransactionEntity) {
        // Reverte saldo da conta se o lançamento estiver liquidado
        if (tx.isPaid) {
            // Falls back to matching by institution when no account has this id. If neither
            // matches, no balance is touched.
            val account = dao.getAccountById(tx.accountId) ?: dao.getAccountByInstitution(tx.institution)
            if (account != null) {
                var updatedAccount = account
                if (tx.type == TransactionType.EXPENSE) {
                    // A card purchase on credit raised the invoice, not the balance, so the
                    // invoice is lowered, floored at 0.0.
                    if (tx.paymentMethod == PaymentMethod.CREDIT && account.type == AccountType.CREDIT_CARD) {
                        // Devolve o gasto no crédito reduzindo a fatura correspondente
                        updatedAccount = account.copy(currentInvoice = (account.currentInvoice - tx.amount).coerceAtLeast(0.0))
                    } else {
                        // Devolve o valor da despesa (Adiciona de volta ao saldo disponível)
                        updatedAccount = applyIncomeToAccount(account, tx.amount)
                    }
                } else if (tx.type == TransactionType.INCOME) {
                    // Remove a receita da conta (Subtrai do saldo disponível)
                    updatedAccount = applyExpenseToAccount(account, tx.amount)
                }
                dao.updateAccount(updatedAccount)
            }
        }
        // Remove a linha de lançamento do banco
        dao.deleteTransaction(tx)
        _statusBanner.value = "Lançamento '${tx.description}' removido!"
    }
