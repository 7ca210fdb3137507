/*
 * Installment summary whose only optional field is groupId, which defaults to null and may be
 * omitted at construction.
 */
package com.lorrorel.app.ui.screens

internal data class TupleInstallment(
    val groupId: String? = null,
    val title: String,
    val paidCount: Int,
    val totalCount: Int,
    val installmentAmount: Double,
    val remainingAmount: Double,
    val isCompleted: Boolean
)
