/*
 * Edits a saved transaction while keeping account balances consistent. It first undoes the old
 * transaction's effect on the account it was booked against, then applies the new values to the
 * target account, and finally saves the rewritten transaction and posts a status message. The
 * reversal has to run first, because the old and new account can be the same row.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.BankNotificationParser

internal suspend fun MainViewModel.updateTransactionDetailsSuspend(
    newAmount: Double,
    tx: TransactionEntity,
    newTitle: String,
    newSelectedAccount: AccountEntity?,
    newIsPaid: Boolean,
    newTransactionType: TransactionType,
    newPaymentMethod: PaymentMethod,
    newExpenseType: String,
    newExpenseSubtype: String,
    newIsVariableAmount: Boolean,
    newBaseDateMillis: Long
) {
    // A zero or negative input keeps the stored amount, so newAmount 0.0 with tx.amount 50.0 stays
    // 50.0.
    val adjustedAmount = if (newAmount > 0.0) newAmount else tx.amount
    val normalizedTitle = newTitle.trim().ifBlank { tx.description }

    // 1. REVERSOR SALDO ANTERIOR (NA CONTA ONDE A TRANSAÇÃO FOI REALIZADA INICIALMENTE)
    if (tx.isPaid) {
        // Looks the account up by id and falls back to institution. If neither matches, nothing is
        // reversed.
        val oldAccount = dao.getAccountById(tx.accountId) ?: dao.getAccountByInstitution(tx.institution)
        oldAccount?.let { acc ->
            val reversedAcc = when {
                tx.type == TransactionType.EXPENSE && tx.paymentMethod == PaymentMethod.CREDIT && acc.type == AccountType.CREDIT_CARD -> {
                    // A paid credit-card purchase only raised the invoice, so reversing it lowers
                    // the invoice, floored at zero: an invoice of 30 minus 50 gives 0, not -20.
                    acc.copy(currentInvoice = (acc.currentInvoice - tx.amount).coerceAtLeast(0.0))
                }
                // An expense is undone as income and an income is undone as an expense. Any other
                // type leaves the account as it was.
                tx.type == TransactionType.EXPENSE -> applyIncomeToAccount(acc, tx.amount)
                tx.type == TransactionType.INCOME -> applyExpenseToAccount(acc, tx.amount)
                else -> acc
            }
            dao.updateAccount(reversedAcc)
        }
    }

    // 2. VINCULAR À NOVA CONTA DE TRABALHO
    val targetAccount = newSelectedAccount?.let { dao.getAccountById(it.id) }
        ?: dao.getAccountById(tx.accountId)
        ?: dao.getAccountByInstitution(tx.institution)

    // 3. APLICAR NOVO SALDO REAL AO SALDO DA CONTA SE MARCADO COMO PAGO
    if (newIsPaid && targetAccount != null) {
        // targetAccount was read from dao after the reversal was saved, so when it is the same
        // account the new amount builds on the reversed balance.
        val updatedAcc = when {
            newTransactionType == TransactionType.EXPENSE && newPaymentMethod == PaymentMethod.CREDIT && targetAccount.type == AccountType.CREDIT_CARD -> {
                targetAccount.copy(currentInvoice = targetAccount.currentInvoice + adjustedAmount)
            }
            newTransactionType == TransactionType.EXPENSE -> applyExpenseToAccount(targetAccount, adjustedAmount)
            newTransactionType == TransactionType.INCOME -> applyIncomeToAccount(targetAccount, adjustedAmount)
            else -> targetAccount
        }
        dao.updateAccount(updatedAcc)
    }

    // 4. SALVAR ATUALIZAÇÃO E METADADOS NO BANCO DE DADOS
    val allCategories = dao.getCategoriesList()
    // Income is always typed "Renda" and gets a default subtype when blank. Expenses keep the
    // caller's values even when they are blank.
    val finalType = if (newTransactionType == TransactionType.INCOME) "Renda" else newExpenseType
    val finalSub = if (newTransactionType == TransactionType.INCOME) {
        newExpenseSubtype.ifBlank { "Pix Recebido" }
    } else {
        newExpenseSubtype
    }

    // The category is inferred from finalType alone; the subtype plays no part.
    val finalCatId = BankNotificationParser.inferCategoryIdFromType(finalType, allCategories)

    // If no target account was found, the old accountId and institution are kept. The chosen date
    // sets both dueDate and timestamp.
    val updatedTx = tx.copy(
        accountId = targetAccount?.id ?: tx.accountId,
        institution = targetAccount?.institution ?: tx.institution,
        description = normalizedTitle,
        merchant = normalizedTitle.uppercase(ptBrLocale),
        amount = adjustedAmount,
        type = newTransactionType,
        paymentMethod = newPaymentMethod,
        expenseType = finalType,
        expenseSubtype = finalSub,
        categoryId = finalCatId,
        isVariableAmount = newIsVariableAmount,
        dueDate = newBaseDateMillis,
        timestamp = newBaseDateMillis,
        isPaid = newIsPaid
    )
    dao.updateTransaction(updatedTx)

    _statusBanner.value = "Lançamento '$normalizedTitle' atualizado e saldo sincronizado!"
}
