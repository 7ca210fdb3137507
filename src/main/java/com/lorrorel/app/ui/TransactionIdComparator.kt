package com.lorrorel.app.ui

import com.lorrorel.app.data.model.TransactionEntity

/**
 * Orders ascending by id alone; transactions with equal ids compare as equal.
 */
class TransactionIdComparator : Comparator<TransactionEntity> {
    override fun compare(a: TransactionEntity, b: TransactionEntity): Int {
        // Ordena pelo id numérico da transação
        return compareValues(a.id, b.id)
    }
}
