/*
 * Normalizes the edited account fields and saves them as a copy of the existing account, so fields
 * not passed in keep their stored values, then confirms on the status banner.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.Institution

suspend fun MainViewModel.updateAccountDetails(account: AccountEntity, newName: String, newInstitution: Institution, newBalance: Double, newOverdraftLimit: Double, newOverdraftUsed: Double, newCreditLimit: Double, newInvoice: Double, newDueDay: Int, newClosingDay: Int, includeInOverallBalance: Boolean) {
    // Negative overdraft figures are stored as 0.0, so -50.0 becomes 0.0. Balance and invoice are
    // not clamped.
    val safeOverdraftLimit = newOverdraftLimit.coerceAtLeast(0.0)
    val safeOverdraftUsed = newOverdraftUsed.coerceAtLeast(0.0)
    // Com cheque especial em uso, o saldo da conta fica zerado
    val safeBalance = if (safeOverdraftLimit > 0.0 && safeOverdraftUsed > 0.0) 0.0 else newBalance
    // A blank or whitespace-only name falls back to the institution's display name.
    val safeName = newName.trim().ifBlank { newInstitution.displayName }
    // Days outside 1..31 are pinned to the nearest bound, so 0 becomes 1 and 45 becomes 31.
    val safeDueDay = newDueDay.coerceIn(1, 31)
    val safeClosingDay = newClosingDay.coerceIn(1, 31)
    val safeCreditLimit = newCreditLimit.coerceAtLeast(0.0)
    dao.updateAccount(
        account.copy(
            name = safeName,
            institution = newInstitution,
            balance = safeBalance,
            overdraftLimit = safeOverdraftLimit,
            overdraftUsed = safeOverdraftUsed,
            creditLimit = safeCreditLimit,
            currentInvoice = newInvoice,
            dueDay = safeDueDay,
            closingDay = safeClosingDay,
            includeInOverallBalance = includeInOverallBalance
        )
    )
    // The banner uses the raw untrimmed input, or the old account name when the input is blank, so
    // it can differ from the saved safeName.
    _statusBanner.value = "Conta '${if(newName.isBlank()) account.name else newName}' atualizada!"
}
