/*
 * Bundles what one import produced: the kept transactions, a count of skipped duplicates, the
 * detected institution and format, and optional statement-balance data that defaults to absent.
 */
package com.lorrorel.app.domain.parser

import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.TransactionEntity

data class ImportResult(
    val importedTransactions: List<TransactionEntity>,
    val skippedDuplicates: Int,
    val detectedInstitution: Institution,
    val format: String,
    val statementBalance: Double? = null,
    val statementBalanceDateMillis: Long? = null,
    val isCreditCardStatement: Boolean = false,
)
