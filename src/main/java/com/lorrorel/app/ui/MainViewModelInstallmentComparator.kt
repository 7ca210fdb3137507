package com.lorrorel.app.ui

import com.lorrorel.app.data.model.TransactionEntity

import kotlin.comparisons.compareValues

/**
 * Ordenador auxiliar para classificar parcelas de compra pelo número da parcela sequencial (1/12, 2/12...).
 */
infix fun TransactionEntity.compareByInstallment(other: TransactionEntity): Int {
        // Orders ascending by installmentCurrent alone. installmentTotal and group are ignored.
        return compareValues(this.installmentCurrent, other.installmentCurrent)
    }
