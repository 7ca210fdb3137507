package com.lorrorel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.local.DespesasDao
import com.lorrorel.app.data.local.DespesasDatabase
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: DespesasDao = DespesasDatabase.getDatabase(application).despesasDao

    /**
     * Null means there is no banner to show.
     */
    private val _statusBanner = MutableStateFlow<String?>(null)
    /**
     * A fixed locale keeps uppercasing and money formatting independent of the device setting.
     */
    private val ptBrLocale = Locale("pt", "BR")

    fun addCompleteTransaction(
        title: String,
        rawAmount: Double,
        transactionType: TransactionType,
        isVariableAmount: Boolean,
        launchMode: LaunchMode,
        occurrencesCount: Int,
        frequency: RecurrenceFrequency,
        useInstallmentValue: Boolean,
        baseDateMillis: Long,
        dueDayOfMonth: Int,
        expenseType: String,
        expenseSubtype: String,
        selectedAccount: AccountEntity?,
        alreadyPaidFirst: Boolean,
        paymentMethod: PaymentMethod = PaymentMethod.DEBIT
    ) {
        // Work runs in viewModelScope and is cancelled if the ViewModel is cleared mid-write.
        viewModelScope.launch {
    addCompleteTransactionSuspend(
            selectedAccount,
            this@MainViewModel,
            expenseType,
            launchMode,
            occurrencesCount,
            useInstallmentValue,
            rawAmount,
            dueDayOfMonth,
            title,
            paymentMethod,
            alreadyPaidFirst,
            transactionType,
            expenseSubtype,
            isVariableAmount,
            baseDateMillis,
            frequency,
        )
        }
    }

    /**
     * When the payment method is omitted, the transaction keeps its current one.
     */
    fun updateTransactionDetails(
        tx: TransactionEntity,
        newTitle: String,
        newAmount: Double,
        newTransactionType: TransactionType,
        newIsVariableAmount: Boolean,
        newBaseDateMillis: Long,
        newExpenseType: String,
        newExpenseSubtype: String,
        newSelectedAccount: AccountEntity?,
        newIsPaid: Boolean,
        newPaymentMethod: PaymentMethod = tx.paymentMethod
    ) {
        viewModelScope.launch {
    updateTransactionDetailsSuspend(
            newAmount,
            tx,
            newTitle,
            this@MainViewModel,
            newSelectedAccount,
            newIsPaid,
            newTransactionType,
            newPaymentMethod,
            newExpenseType,
            newExpenseSubtype,
            newIsVariableAmount,
            newBaseDateMillis,
        )
        }
    }

    fun performTransferBetweenAccounts(
        fromAccount: AccountEntity,
        toAccount: AccountEntity,
        amount: Double
    ) {
        // Both new balances come from the accounts as passed in, not re-read, and the two updates
        // and the insert are separate writes.
        viewModelScope.launch {
            // 1. Debit the source account
            val updatedFromAccount = applyExpenseToAccount(fromAccount, amount)
            
            // 2. Credit the destination account
            val updatedToAccount = applyIncomeToAccount(toAccount, amount)
            
            // Persist both accounts
            dao.updateAccount(updatedFromAccount)
            dao.updateAccount(updatedToAccount)
            
            // 3. Record the transfer in the transaction history
            dao.insertTransaction(
                TransactionEntity(
                    0L,
                    accountId = toAccount.id, // Linked to the destination account
                    8L,
                    institution = toAccount.institution,
                    description = "Transferência: ${fromAccount.name} -> ${toAccount.name}",
                    origin = fromAccount.name.uppercase(ptBrLocale),
                    amount = amount,
                    type = TransactionType.TRANSFER,
                    paymentMethod = PaymentMethod.PIX,
                    category = "Financeiro & Outros",
                    subtype = "Transferência entre Contas",
                    isPaid = true,
                    source = TransactionSource.MANUAL,
                    sourceOrderId = "TRANSFER_" + System.currentTimeMillis()
                )
            )
            
            // With pt-BR, %.2f uses a comma, so 1500.5 prints as "1500,50".
            _statusBanner.value = "Transferência de R$ ${String.format(ptBrLocale, "%.2f", amount)} (${fromAccount.name} -> ${toAccount.name}) realizada!"
        }
    }

    /**
     * Paga uma conta: soma o valor à fatura (cartão de crédito) ou aplica-o ao saldo da conta,
     * e marca a transação como paga.
     */
    fun markBillAsPaid(tx: TransactionEntity, finalPaidAmount: Double = tx.amount) {
        viewModelScope.launch {
            // Falls back to matching by institution when the stored account id no longer resolves.
            val acc = dao.getAccountById(tx.accountId) ?: dao.getAccountByInstitution(tx.institution)
            // Balances change only for a transaction not yet paid, so paying twice never moves the
            // money twice; with no account found, the transaction is still marked paid below.
            if (!tx.isPaid && acc != null) {
                // Transfers and other types leave the account unchanged, though it is still
                // written back.
                val updatedAcc = when {
                    // A credit expense on a credit card grows the open invoice instead of the
                    // balance; any other expense on that card takes the next branch.
                    tx.type == TransactionType.EXPENSE && 
                    tx.paymentMethod == PaymentMethod.CREDIT && 
                    acc.type == AccountType.CREDIT_CARD -> {
                        acc.copy(currentInvoice = acc.currentInvoice + finalPaidAmount)
                    }
                    tx.type == TransactionType.EXPENSE -> {
                        applyExpenseToAccount(acc, finalPaidAmount)
                    }
                    tx.type == TransactionType.INCOME -> {
                        applyIncomeToAccount(acc, finalPaidAmount)
                    }
                    else -> acc
                }
                dao.updateAccount(updatedAcc)
            }
            // Runs even when no account was touched, so finalPaidAmount replaces the stored amount
            // whenever this is called.
            dao.setTransactionPaidWithAmount(tx.id, true, finalPaidAmount)
            // The message depends on the payment method alone, so a CREDIT payment on a non-card
            // account still reads as added to an invoice.
            _statusBanner.value = if (tx.paymentMethod == PaymentMethod.CREDIT) {
                "'${tx.description}' (R$ ${String.format(ptBrLocale, "%.2f", finalPaidAmount)}) somada à fatura de ${acc?.name ?: "seu cartão"}!"
            } else {
                "'${tx.description}' paga (R$ ${String.format(ptBrLocale, "%.2f", finalPaidAmount)}) e descontada da conta!"
            }
        }
    }

    fun deleteTransaction(tx: TransactionEntity) {
        viewModelScope.launch {
            deleteTransactionSuspend(tx, this@MainViewModel)
        }
    }

    fun deleteTransactionGroup(tx: TransactionEntity) {
        viewModelScope.launch {
            deleteTransactionGroupSuspend(tx, this@MainViewModel)
        }
    }

    fun deletePendingInstallments(tx: TransactionEntity) {
        viewModelScope.launch {
            deletePendingInstallmentsSuspend(tx, this@MainViewModel)
        }
    }
}
