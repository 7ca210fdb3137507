/*
 * Room row for an account; applyExpense and applyIncome never change it in place but return
 * updated copies that move amounts between balance and overdraftUsed.
 */
package com.lorrorel.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val institution: Institution,
    val name: String,
    val type: AccountType,
    val balance: Double = 0.0,
    val creditLimit: Double = 0.0,
    val currentInvoice: Double = 0.0,
    val closingDay: Int = 1,
    val dueDay: Int = 10,
    val includeInOverallBalance: Boolean = true,
    // Cheque especial: quando balance zera, o excedente vira overdraftUsed.
    val overdraftLimit: Double = 0.0,
    val overdraftUsed: Double = 0.0
) {
    fun applyExpense(amount: Double): AccountEntity {
        // Zero or negative amounts return this same instance unchanged.
        if (amount <= 0) return this
        // Without an overdraft limit the balance is floored at zero, e.g. 50 minus 80 gives 0.
        if (overdraftLimit <= 0) return copy(balance = (balance - amount).coerceAtLeast(0.0))
        // Once overdraft is in use, the whole expense adds to overdraftUsed.
        if (overdraftUsed > 0) return copy(balance = 0.0, overdraftUsed = overdraftUsed + amount)
        return if (balance >= amount) {
            copy(balance = balance - amount)
        } else {
            // E.g. balance 50, expense 80: balance becomes 0, overdraftUsed 30.
            copy(balance = 0.0, overdraftUsed = amount - balance)
        }
    }

    fun applyIncome(amount: Double): AccountEntity {
        if (amount <= 0) return this
        if (overdraftUsed <= 0) return copy(balance = balance + amount)
        // Income pays down overdraftUsed first; e.g. used 30, income 100 gives used 0 and balance
        // plus 70.
        return if (amount <= overdraftUsed) {
            copy(overdraftUsed = overdraftUsed - amount)
        } else {
            copy(balance = balance + (amount - overdraftUsed), overdraftUsed = 0.0)
        }
    }
}
