package com.lorrorel.app.ui.screens

import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.Institution

/**
 * Generated equality and copy() cover every field, including topCategories.
 */
internal data class AccountSpendingStat(
    val accountId: Long,
    val accountName: String,
    val institution: Institution,
    val accountType: AccountType,
    val totalSpent: Double,
    val transactionCount: Int,
    val creditSpent: Double,
    val creditCount: Int,
    val debitPixSpent: Double,
    val debitPixCount: Int,
    val transferredOut: Double,
    val avgTicket: Double,
    val topCategories: List<Pair<String, Double>>
)
