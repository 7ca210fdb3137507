package com.lorrorel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.local.DespesasDao
import com.lorrorel.app.data.local.DespesasDatabase
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val db = DespesasDatabase.getDatabase(application)
    private val dao: DespesasDao = db.despesasDao()

    private val ptBrLocale = Locale("pt", "BR")

    /**
     * Returns a changed copy only. Nothing is saved here.
     */
    fun applyExpenseToAccount(account: AccountEntity, amount: Double): AccountEntity {
        return account.applyExpense(amount)
    }

    fun applyIncomeToAccount(account: AccountEntity, amount: Double): AccountEntity {
        return account.applyIncome(amount)
    }

    fun updateAccountDetails(
        account: AccountEntity,
        newName: String,
        newBalance: Double,
        newInvoice: Double = account.currentInvoice,
        newDueDay: Int = account.dueDay,
        newClosingDay: Int = account.closingDay,
        newCreditLimit: Double = account.creditLimit,
        newInstitution: Institution = account.institution,
        includeInOverallBalance: Boolean = account.includeInOverallBalance,
        newOverdraftLimit: Double = account.overdraftLimit,
        newOverdraftUsed: Double = account.overdraftUsed
    ) {
        viewModelScope.launch {
            // Parameters left at their defaults keep the account's current values. Only the name
            // and balance are always replaced.
            val updated = account.copy(
                name = newName,
                institution = newInstitution,
                currentInvoice = newInvoice,
                dueDay = newDueDay,
                closingDay = newClosingDay,
                creditLimit = newCreditLimit,
                balance = newBalance,
                includeInOverallBalance = includeInOverallBalance,
                overdraftLimit = newOverdraftLimit,
                overdraftUsed = newOverdraftUsed
            )
            dao.updateAccount(updated)

            _statusBanner.value = "Conta '$newName' atualizada!"
        }
    }

    // Toggle Include In Overall Balance
    fun toggleAccountIncludeInBalance(account: AccountEntity, include: Boolean) {
        viewModelScope.launch {
            dao.updateAccount(account.copy(includeInOverallBalance = include))
            _statusBanner.value = "Conta '${account.name}' ${if (include) "somada ao saldo total." else "não será somada ao saldo total."}"
        }
    }

    // Delete Account
    fun deleteAccount(account: AccountEntity) {
        viewModelScope.launch {
            dao.deleteAccount(account)

            _statusBanner.value = "Conta '${account.name}' removida com sucesso!"
        }
    }

    // Disable Credit Card Feature (Turn into standard account)
    fun disableCreditCardOnAccount(account: AccountEntity) {
        viewModelScope.launch {
            // Only the credit fields are cleared. Balance and overdraft values are kept.
            val updated = account.copy(
                type = AccountType.CHECKING,
                creditLimit = 0.0,
                currentInvoice = 0.0
            )
            dao.updateAccount(updated)
            _statusBanner.value = "Função cartão de crédito removida de '${account.name}' (mantida como conta corrente)."
        }
    }

    // Add a new account
    fun addNewAccount(name: String, institution: Institution, type: AccountType, initialBalance: Double, dueDay: Int, closingDay: Int = 1, creditLimit: Double = 0.0) {
        viewModelScope.launch {
            // Both days are clamped to 1..31 and a negative credit limit becomes 0. A blank name
            // falls back to the institution's display name.
            val account = AccountEntity(
                institution = institution,
                name = name.trim().ifBlank { institution.displayName },
                type = type,
                balance = initialBalance,
                creditLimit = creditLimit.coerceAtLeast(0.0),
                closingDay = closingDay.coerceIn(1, 31),
                dueDay = dueDay.coerceIn(1, 31)
            )
            dao.insertAccount(account)

            _statusBanner.value = "Nova conta '${name.ifBlank { institution.displayName }}' adicionada!"
        }
    }

    // Update transaction linked account (Transfer between accounts)
    fun linkTransferOriginAccount(tx: TransactionEntity, originAccount: AccountEntity) {
        viewModelScope.launch {
            // Apply the transaction amount as an expense on the origin account
            val updatedOriginAcc = dao.getAccountById(originAccount.id) ?: originAccount
            val finalAcc = updatedOriginAcc.applyExpense(tx.amount)
            // The origin account is debited before the transaction is rewritten. If the second
            // write fails, the debit stays in place.
            dao.updateAccount(finalAcc)

            // Modify original destination (incoming transfer credit)
            val updatedDest = tx.copy(
                type = TransactionType.TRANSFER,
                category = "Financeiro & Outros",
                subcategory = "Transferência entre Contas",
                description = "Transferência: ${updatedOriginAcc.name} -> ${tx.institution.displayName}"
            )
            dao.updateTransaction(updatedDest)

            // The overdraft wording is used only when the account has a limit and the expense
            // actually drew on it.
            val actionText = if (finalAcc.overdraftLimit > 0 && finalAcc.overdraftUsed > 0) {
                "debitado do limite extra de ${updatedOriginAcc.name} (Usado: -R$ ${String.format(ptBrLocale, "%.2f", finalAcc.overdraftUsed)})"
            } else {
                "debitado de ${updatedOriginAcc.name}"
            }

            // The pt-BR locale gives a comma decimal with no grouping, so 1234.5 shows as
            // "1234,50".
            _statusBanner.value = "⇄ Vinculado! R$ ${String.format(ptBrLocale, "%.2f", tx.amount)} $actionText."
        }
    }

    /**
     * Starts as null. Each action above overwrites it after its DAO call completes.
     */
    internal val _statusBanner = MutableStateFlow<String?>(null)
}
