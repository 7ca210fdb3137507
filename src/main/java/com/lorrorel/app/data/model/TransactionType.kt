/*
 * Enum of transaction kinds, each carrying its Portuguese display label.
 */
package com.lorrorel.app.data.model

enum class TransactionType(val label: String) {
    EXPENSE("Despesa"),
    INCOME("Receita"),
    TRANSFER("Transferência")
}
