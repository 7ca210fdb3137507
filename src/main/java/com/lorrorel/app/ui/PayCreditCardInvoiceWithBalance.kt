package com.lorrorel.app.ui

import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType

/**
 * Debits the source, lowers the card invoice, marks pending invoiceTransactions paid and records a
 * paid DEBIT history row.
 */
suspend fun MainViewModel.payCreditCardInvoiceWithBalance(
        amountToPay: Double,
        sourceAccount: AccountEntity,
        cardAccount: AccountEntity,
        invoiceTransactions: List<TransactionEntity>
    ) {
        // Zero or negative amounts change nothing.
        if (amountToPay <= 0) return
        
        // 1. Deduz o valor do saldo disponível da conta de origem
        val updatedSource = applyExpenseToAccount(sourceAccount, amountToPay)
        dao.updateAccount(updatedSource)

        // 2. Quita o cartão de crédito (diminuindo a fatura atual)
        val updatedCard = cardAccount.copy(
            currentInvoice = (cardAccount.currentInvoice - amountToPay).coerceAtLeast(0.0)
        )
        dao.updateAccount(updatedCard)

        // 3. Marca todas as operações lançadas pendentes do cartão como pagas
        invoiceTransactions.forEach { 
            // Already paid rows are left untouched.
            if (!it.isPaid) {
                dao.updateTransaction(it.copy(isPaid = true))
            }
        }
        
        // 4. Cria o lançamento auxiliar de histórico
        val now = System.currentTimeMillis()
        // Links card id and time in dedupHash, e.g. INVOICE_PAY_7_1700000000000.
        val auxTx = TransactionEntity(
            accountId = sourceAccount.id,
            categoryId = 0L,
            institution = sourceAccount.institution,
            description = "Pagamento de Fatura - ${cardAccount.name}",
            merchant = "FATURA ${cardAccount.institution.displayName.uppercase()}",
            amount = amountToPay,
            type = TransactionType.EXPENSE,
            paymentMethod = PaymentMethod.DEBIT,
            expenseType = "Pagamentos",
            expenseSubtype = "Fatura de Cartão",
            timestamp = now,
            dueDate = now,
            isPaid = true,
            installmentCurrent = 1,
            installmentTotal = 1,
            source = TransactionSource.MANUAL,
            dedupHash = "INVOICE_PAY_${cardAccount.id}_$now"
        )
        dao.insertTransaction(auxTx)
        
        _statusBanner.value = "Fatura de ${cardAccount.name} paga com sucesso utilizando saldo de ${sourceAccount.name}!"
    }
