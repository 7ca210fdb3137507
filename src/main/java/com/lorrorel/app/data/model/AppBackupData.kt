/*
 * Snapshot of all accounts, categories, subcategories and transactions, stamped with a format
 * version, an app name and its creation time in epoch milliseconds.
 */
package com.lorrorel.app.data.model

data class AppBackupData(
    val version: Int = 1,
    val exportDate: Long = System.currentTimeMillis(),
    val app: String = "DespesasApp",
    val accounts: List<AccountEntity> = emptyList(),
    val categories: List<CategoryEntity> = emptyList(),
    val subcategories: List<SubcategoryEntity> = emptyList(),
    val transactions: List<TransactionEntity> = emptyList()
)
