package com.lorrorel.app.domain.parser

import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionType

// Resultado do parse de uma notificação ────────────────────────────────────────

data class ParsedBankNotification(
    val institution: Institution,
    val counterpartInstitution: Institution?,
    val amount: Double,
    val merchant: String,
    val description: String,
    val type: TransactionType,
    val paymentMethod: PaymentMethod,
    val isFromGoogleWallet: Boolean,
    val suggestedCategoryId: Long,
    val expenseType: String,
    val expenseSubtype: String,
    val dedupHash: String,
    val rawText: String,
    val installmentTotal: Int = 1,
    val installmentAmount: Double = amount,
)
