/*
 * Carries an invoice's zero-based due and closing months, its years and days, its cycle start and
 * dd/MM labels, as getInvoiceInfo fills them.
 */
package com.lorrorel.app.data.model

data class CreditCardInvoiceInfo(
    val dueMonth: Int,
    val dueYear: Int,
    val closeMonth: Int,
    val closeYear: Int,
    val closingDay: Int,
    val dueDay: Int,
    val cycleStartDay: Int,
    val cycleStartMonth: Int,
    val closingDateFormatted: String,
    val dueDateFormatted: String,
    val periodFormatted: String
)
