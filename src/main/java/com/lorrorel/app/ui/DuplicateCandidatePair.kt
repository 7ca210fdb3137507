/*
 * Pairs a transaction with a suspected duplicate, plus an id and reason.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.TransactionEntity

data class DuplicateCandidatePair(
    val id: String,
    val original: TransactionEntity,
    val duplicate: TransactionEntity,
    val reason: String
)
