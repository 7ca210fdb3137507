/*
 * Room entity storing one transaction per row of the transactions table, holding its account,
 * category, amount, type, payment method, installment position and origin.
 */
package com.lorrorel.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No index is declared here, and Room generates the id when a row is inserted with id 0. Timestamp
 * defaults to the moment the object is built.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val accountId: Long,
    val categoryId: Long,
    val institution: Institution,
    val description: String,
    val merchant: String,
    val amount: Double,
    val type: TransactionType,
    val paymentMethod: PaymentMethod,
    val expenseType: String = "Compras & Lazer",
    val expenseSubtype: String = "Outros",
    val isVariableAmount: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val dueDate: Long? = null,
    val isPaid: Boolean = true,
    val installmentCurrent: Int = 1,
    val installmentTotal: Int = 1,
    val recurringGroupId: String? = null,
    val source: TransactionSource = TransactionSource.MANUAL,
    val dedupHash: String = "",
    val rawNotificationText: String? = null
)
