/*
 * Orders transactions newest first by timestamp.
 */
package com.lorrorel.app.ui.screens

import com.lorrorel.app.data.model.TransactionEntity

/**
 * Comparação decrescente: mais recente primeiro.
 */
internal class TransactionTimestampDescendingComparator : Comparator<TransactionEntity> {
    /**
     * Swapped arguments: o1=5, o2=9 yields positive, placing 9 first.
     */
    override fun compare(o1: TransactionEntity, o2: TransactionEntity): Int =
        compareValues(o2.timestamp, o1.timestamp)
}
