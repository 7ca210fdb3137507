/*
 * Value holder with read-only properties: an Int day key, two text labels, expense and income
 * totals, and a transaction list.
 */
package com.lorrorel.app.ui.screens

import com.lorrorel.app.data.model.TransactionEntity

internal data class DayTransactionGroup(
    val dayKey: Int,
    val dateLabel: String,
    val countLabel: String,
    val totalExpense: Double,
    val totalIncome: Double,
    val transactions: List<TransactionEntity>
)
