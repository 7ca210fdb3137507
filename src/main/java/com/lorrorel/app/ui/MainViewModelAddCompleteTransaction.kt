/*
 * Builds one or more transaction rows from form values, inserts them as one batch, then adjusts
 * the target account and posts a summary banner. The account is re-read through dao and the
 * category is inferred from the expense type. The amount is either split across occurrences or
 * repeated on each one. Each occurrence's date is shifted from the base date by the frequency, and
 * all rows share one recurringGroupId. After insertion, a credit-card purchase raises the card's
 * current invoice only when it falls in the active cycle. Any other launch marked as already paid
 * updates the account balance instead.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.BankNotificationParser
import java.util.Calendar
import java.util.UUID

/**
 * Adiciona transação completa (manual, recorrente e parcelada) com pré-carga de fatura e saldo.
 */
suspend fun MainViewModel.runAddCompleteTransaction(
    selectedAccount: AccountEntity?,
    expenseType: String,
    launchMode: LaunchMode,
    occurrencesCount: Int,
    useInstallmentValue: Boolean,
    rawAmount: Double,
    dueDayOfMonth: Int,
    title: String,
    paymentMethod: PaymentMethod,
    alreadyPaidFirst: Boolean,
    transactionType: TransactionType,
    expenseSubtype: String,
    isVariableAmount: Boolean,
    baseDateMillis: Long,
    frequency: RecurrenceFrequency
) {
    // The account is re-read so the invoice and balance updates below start from the stored row. A
    // missing id, or no selection, falls back to the first stored account, and the result is null
    // when there are no accounts.
    val targetAccount = if (selectedAccount != null) {
        dao.getAccountById(selectedAccount.id) ?: dao.getAccountsList().firstOrNull()
    } else {
        dao.getAccountsList().firstOrNull()
    }
    val targetInstitution = targetAccount?.institution ?: Institution.NUBANK
    val cats = dao.getCategoriesList()
    val categoryId = BankNotificationParser.inferCategoryIdFromType(expenseType, cats)

    // A single launch always gets one row. Recurring and installment launches are clamped to
    // 1..120, so a count of 0 or a negative count yields one row.
    val installmentCount = when (launchMode) {
        LaunchMode.UNICO -> 1
        LaunchMode.RECORRENTE, LaunchMode.PARCELADO -> occurrencesCount.coerceIn(1, 120)
    }
    // The amount is split only for installments entered as a total. For example, a total of 300
    // over 3 installments gives 100 per row. With useInstallmentValue set, each row keeps 300, and
    // recurring launches repeat the full amount.
    val valuePerInstallment = if (launchMode == LaunchMode.PARCELADO && !useInstallmentValue && installmentCount > 1) {
        rawAmount / installmentCount
    } else {
        rawAmount
    }

    // One id groups every occurrence; each dedupHash appends the 1-based occurrence number,
    // e.g. BILL_<id>_2.
    val batchId = UUID.randomUUID().toString()
    val entities = mutableListOf<TransactionEntity>()
    val baseCal = Calendar.getInstance().apply { timeInMillis = baseDateMillis }

    val recurrenceDueDay = dueDayOfMonth.coerceIn(1, 31)
    val cleanTitle = title.trim()
    // A debit on a Caju account is recorded as a meal benefit. This changed method also drives the
    // credit checks below.
    val effectivePayment = when {
        targetInstitution == Institution.CAJU && paymentMethod == PaymentMethod.DEBIT ->
            PaymentMethod.BENEFIT_REFEICAO
        else -> paymentMethod
    }

    for (i in 0 until installmentCount) {
        // Each occurrence clones the base date, so its offset is i times the step rather than
        // building on the previous row.
        val cal = (baseCal.clone() as Calendar).apply {
            when (frequency) {
                RecurrenceFrequency.SEMANAL -> add(Calendar.DAY_OF_YEAR, 7 * i)
                RecurrenceFrequency.QUINZENAL -> add(Calendar.DAY_OF_YEAR, 15 * i)
                // Months are added before the due day is set, and the due day is capped at the
                // month's length. For example, day 31 in February becomes 28 or 29. Weekly and
                // fortnightly steps keep the base day.
                RecurrenceFrequency.MENSAL -> {
                    add(Calendar.MONTH, i)
                    if (launchMode != LaunchMode.UNICO) {
                        set(Calendar.DAY_OF_MONTH, recurrenceDueDay.coerceAtMost(getActualMaximum(Calendar.DAY_OF_MONTH)))
                    }
                }
                RecurrenceFrequency.BIMESTRAL -> {
                    add(Calendar.MONTH, 2 * i)
                    if (launchMode != LaunchMode.UNICO) {
                        set(Calendar.DAY_OF_MONTH, recurrenceDueDay.coerceAtMost(getActualMaximum(Calendar.DAY_OF_MONTH)))
                    }
                }
                RecurrenceFrequency.TRIMESTRAL -> {
                    add(Calendar.MONTH, 3 * i)
                    if (launchMode != LaunchMode.UNICO) {
                        set(Calendar.DAY_OF_MONTH, recurrenceDueDay.coerceAtMost(getActualMaximum(Calendar.DAY_OF_MONTH)))
                    }
                }
            }
        }
        // With several rows, the row number is added to the title, for example "Aluguel (2/12)".
        val desc = if (installmentCount > 1) "$cleanTitle (${i + 1}/$installmentCount)" else cleanTitle
        // A credit purchase on a credit-card account is never marked paid. A single launch follows
        // alreadyPaidFirst, and in multi-row launches only the first row can be marked paid.
        val preLoad = when {
            effectivePayment == PaymentMethod.CREDIT &&
                targetAccount?.type == AccountType.CREDIT_CARD -> false
            launchMode == LaunchMode.UNICO -> alreadyPaidFirst
            i == 0 && alreadyPaidFirst -> true
            else -> false
        }
        entities.add(
            TransactionEntity(
                accountId = targetAccount?.id ?: 1L,
                categoryId = categoryId,
                institution = targetInstitution,
                merchant = desc,
                description = cleanTitle.uppercase(ptBrLocale),
                amount = valuePerInstallment,
                type = transactionType,
                paymentMethod = effectivePayment,
                expenseType = if (transactionType == TransactionType.INCOME) "Renda" else expenseType,
                expenseSubtype = if (transactionType == TransactionType.INCOME && expenseSubtype.isBlank()) "Pix Recebido" else expenseSubtype,
                isVariableAmount = isVariableAmount,
                timestamp = cal.timeInMillis,
                dueDate = cal.timeInMillis,
                isPaid = preLoad,
                installmentCurrent = i + 1,
                installmentTotal = installmentCount,
                recurringGroupId = batchId,
                source = TransactionSource.MANUAL,
                dedupHash = "BILL_${batchId}_${i + 1}"
            )
        )
    }
    // Rows are inserted before any account update, so a failure here leaves the account untouched.
    dao.insertTransactions(entities)

    val isCreditCardInvoicePurchase = transactionType == TransactionType.EXPENSE &&
        effectivePayment == PaymentMethod.CREDIT &&
        targetAccount?.type == AccountType.CREDIT_CARD
    if (isCreditCardInvoicePurchase) {
        // Only one installment's value is added to currentInvoice, even for multi-row purchases.
        // It is added only when the purchase date's invoice month and year match the active due
        // date.
        val (targetMonth, targetYear) = CreditCardBillingCycle.calculateInvoiceForPurchase(
            baseDateMillis,
            targetAccount!!.closingDay,
            targetAccount.dueDay
        )
        val activeDue = CreditCardBillingCycle.getActiveDueCalendar(
            targetAccount.closingDay,
            targetAccount.dueDay
        )
        if (targetMonth == activeDue.get(Calendar.MONTH) && targetYear == activeDue.get(Calendar.YEAR)) {
            dao.updateAccount(
                targetAccount.copy(currentInvoice = targetAccount.currentInvoice + valuePerInstallment)
            )
        }
    } else if (alreadyPaidFirst && targetAccount != null) {
        when (transactionType) {
            TransactionType.EXPENSE -> applyExpenseToAccount(targetAccount, valuePerInstallment)
            TransactionType.INCOME -> applyIncomeToAccount(targetAccount, valuePerInstallment)
            else -> targetAccount
        }.let { dao.updateAccount(it) }
    }

    _statusBanner.value = when (launchMode) {
        LaunchMode.UNICO -> {
            // This message is chosen for any credit payment marked as paid, even when the account
            // is not a credit card.
            if (alreadyPaidFirst && effectivePayment == PaymentMethod.CREDIT && targetAccount != null) {
                "'$cleanTitle' adicionado à fatura de ${targetAccount.name} " +
                    "(Fecha dia ${targetAccount.closingDay} • Vence dia ${targetAccount.dueDay})!"
            } else if (alreadyPaidFirst && targetAccount != null) {
                "'$cleanTitle' gravado e atualizado no saldo de ${targetAccount.name}!"
            } else {
                "'$cleanTitle' adicionado com sucesso!"
            }
        }
        LaunchMode.RECORRENTE -> "'$cleanTitle' recorrente (${frequency.summaryText}, ${installmentCount}x) cadastrado!"
        // The per-installment value is shown with two decimals in ptBrLocale, for example 100.5
        // shown with two decimal places.
        LaunchMode.PARCELADO ->
            "'$cleanTitle' parcelado em ${installmentCount}x de R$ ${
                String.format(ptBrLocale, "%.2f", valuePerInstallment)
            } cadastrado!"
    }
}
