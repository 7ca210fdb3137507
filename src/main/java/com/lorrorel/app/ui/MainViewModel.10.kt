package com.lorrorel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val db = AppDatabase.getDatabase(application)
    private val dao = db.despesasDao()

    /**
     * Used so amounts format with a comma decimal separator, for example 1234,50.
     */
    private val ptBrLocale = Locale("pt", "BR")

    private val _statusBanner = MutableStateFlow("")

    /**
     * Ids of the transactions inserted by the last import (for undo flow).
     */
    private var lastImportedBatchIds: List<Long>? = null

    private val _canUndoLastImport = MutableStateFlow(false)

    /**
     * Core StatementImporter routine: automatically parses uploaded statement file content,
     * prevents duplicate insertions (matching by dedupHash and transaction overlaps),
     * and updates accounts' balances or credit card invoices/limits.
     */
    fun importStatementText(rawContent: String, defaultInstitution: Institution) {
        viewModelScope.launch {
            val existingTransactionsList = dao.getTransactionsList()
            val accountsList = dao.getAccountsList()
            // Blank hashes are left out so they never count as a match.
            val existingHashes = existingTransactionsList
                .map { it.dedupHash }
                .filter { it.isNotBlank() }
                .toSet()

            // Parse file content using StatementImporter
            val categoriesList = dao.getCategoriesList()
            val parseResult = com.lorrorel.app.domain.parser.StatementImporter.parseContent(
                rawContent = rawContent,
                defaultInstitution = defaultInstitution,
                existingAccounts = accountsList,
                existingCategories = categoriesList,
                existingHashes = existingHashes
            )

            var importedCount = 0
            // This starts from the parser's own skip count, so the banner reports both kinds of
            // skip.
            var duplicatesSkipped = parseResult.skippedDuplicates
            val importedBatchIds = mutableListOf<Long>()
            val finalParsedTransactions = mutableListOf<TransactionEntity>()
            val matchedManualIds = mutableSetOf<Long>()

            // Filter duplicates using hashes and heuristic comparison to manual entries
            for (tx in parseResult.importedTransactions) {
                var isDuplicate = false

                // 1. Fingerprint match (same hash, or same amount and description prefix)
                if (tx.dedupHash.isNotBlank()) {
                    // A match is either the same dedupHash, or the same institution, type and
                    // amount within 0.01 plus equal first 28 characters (ignoring case) of one
                    // underscore-separated hash segment. For the incoming hash that is segment 2.
                    // For the stored hash it is segment 2 when it has at least five segments,
                    // otherwise segment 1. Both segments must be at least 28 long, so short
                    // segments never match this way.
                    val existingMatch = existingTransactionsList.find { it.dedupHash == tx.dedupHash ||
                        (it.institution == tx.institution && it.type == tx.type && Math.abs(it.amount - tx.amount) < 0.01 &&
                         "${tx.dedupHash.split("_").getOrNull(2) ?: ""}".let { man -> man.length >= 28 } &&
                         "${(if (it.dedupHash.split("_").size >= 5) it.dedupHash.split("_")[2] else it.dedupHash.split("_").getOrNull(1)) ?: ""}".let { db -> db.length >= 28 } &&
                         ("${tx.dedupHash.split("_").getOrNull(2) ?: ""}".take(28).equals("${(if (it.dedupHash.split("_").size >= 5) it.dedupHash.split("_")[2] else it.dedupHash.split("_").getOrNull(1)) ?: ""}".take(28), ignoreCase = true))
                    ) }
                    if (existingMatch != null) {
                        isDuplicate = true
                        matchedManualIds.add(existingMatch.id)
                    }
                }

                // 2. Check against manual logs for reconciliation match
                if (!isDuplicate) {
                    // Entries already claimed are excluded, so one manual or notification entry
                    // absorbs at most one imported transaction.
                    val manualMatch = existingTransactionsList.find { manual ->
                        manual.id !in matchedManualIds &&
                        (manual.source == TransactionSource.MANUAL || manual.source == TransactionSource.NOTIFICATION) &&
                        manual.institution == tx.institution &&
                        manual.type == tx.type &&
                        Math.abs(manual.amount - tx.amount) < 0.01 && // Exact amount
                        isSameCalendarDay(manual.dueDate ?: manual.timestamp, tx.dueDate ?: tx.timestamp) && // Within same calendar day
                        (isSimilarMerchant(manual.merchant, tx.merchant) || isSimilarMerchant(manual.description, tx.description))
                    }
                    if (manualMatch != null) {
                        isDuplicate = true
                        matchedManualIds.add(manualMatch.id)
                    }
                }

                if (isDuplicate) {
                    duplicatesSkipped++
                } else {
                    val insertedId = dao.insertTransaction(tx)
                    importedBatchIds.add(insertedId)
                    finalParsedTransactions.add(tx)
                    importedCount++
                }
            }

            // With no account for the detected institution, no account is updated, yet the banner
            // can still show the parsed statement balance.
            val existingAccount = accountsList.find { it.institution == parseResult.detectedInstitution }
            var updatedInvoiceAmount: Double? = null
            var updatedBalanceAmount: Double? = parseResult.statementBalance

            if (existingAccount != null) {
                if (parseResult.isCreditCardStatement) {
                    if (finalParsedTransactions.isNotEmpty()) {
                        // Update current invoice by summing up CURRENT invoice transactions using invoiceMonth/Year
                        val dueCal = com.lorrorel.app.data.model.CreditCardBillingCycle.getActiveDueCalendar(
                            existingAccount.closingDay,
                            existingAccount.dueDay
                        )
                        val activeInvoiceMonth = dueCal.get(java.util.Calendar.MONTH)
                        val activeInvoiceYear = dueCal.get(java.util.Calendar.YEAR)
                        var invoiceDelta = 0.0
                        for (t in finalParsedTransactions) {
                            val (m, y) = com.lorrorel.app.data.model.CreditCardBillingCycle.calculateInvoiceForPurchase(
                                purchaseTimestamp = t.timestamp,
                                closingDay = existingAccount.closingDay,
                                dueDay = existingAccount.dueDay
                            )
                            // Only transactions that fall on the currently open invoice change
                            // currentInvoice. Purchases billed to other months are inserted but
                            // leave it untouched.
                            if (m == activeInvoiceMonth && y == activeInvoiceYear) {
                                // Every type other than EXPENSE reduces the invoice.
                                if (t.type == TransactionType.EXPENSE) {
                                    invoiceDelta += t.amount
                                } else {
                                    invoiceDelta -= t.amount
                                }
                            }
                        }
                        // The invoice never goes below zero. An invoice of 100 with a delta of
                        // -150 becomes 0.
                        val updatedInvoice = (existingAccount.currentInvoice + invoiceDelta).coerceAtLeast(0.0)
                        updatedInvoiceAmount = updatedInvoice
                        dao.updateAccount(existingAccount.copy(currentInvoice = updatedInvoice))
                    } else {
                        // With nothing new inserted, the banner still reports the stored invoice.
                        updatedInvoiceAmount = existingAccount.currentInvoice
                    }
                } else {
                    // Standard Checking or Savings Account
                    if (updatedBalanceAmount != null) {
                        val newBal = updatedBalanceAmount
                        
                        // Condition 1: We have an official statement balance.
                        // In this case, simply do a direct update to the statement balance to keep it accurate.
                        val updatedAccount = if (newBal >= 0) {
                            existingAccount.copy(
                                balance = newBal,
                                overdraftUsed = 0.0
                            )
                        } else {
                            val debt = Math.abs(newBal)
                            existingAccount.copy(
                                balance = 0.0,
                                overdraftLimit = Math.max(existingAccount.overdraftLimit, debt),
                                overdraftUsed = debt
                            )
                        }
                        dao.updateAccount(updatedAccount)
                    } else if (importedCount > 0) {
                        // Condition 2: No official statement balance found, but we imported transactions
                        // We must calculate and add the delta of these transactions to the current internal account balance.
                        var balanceDelta = 0.0
                        for (t in finalParsedTransactions) {
                            // Every type other than INCOME lowers the balance.
                            if (t.type == TransactionType.INCOME) {
                                balanceDelta += t.amount
                            } else {
                                balanceDelta -= t.amount
                            }
                        }
                        // The net balance folds overdraft back in. With balance 0, overdraftUsed
                        // 100 and a delta of +300, this gives net 200, stored as balance 200 and
                        // overdraftUsed 0.
                        val oldNetBalance = existingAccount.balance - existingAccount.overdraftUsed
                        val newNetBalance = oldNetBalance + balanceDelta
                        updatedBalanceAmount = newNetBalance

                        val updatedAccount = if (newNetBalance >= 0) {
                            existingAccount.copy(
                                balance = newNetBalance,
                                overdraftUsed = 0.0
                            )
                        } else {
                            val debt = Math.abs(newNetBalance)
                            existingAccount.copy(
                                balance = 0.0,
                                overdraftLimit = Math.max(existingAccount.overdraftLimit, debt),
                                overdraftUsed = debt
                            )
                        }
                        dao.updateAccount(updatedAccount)
                    }
                }
            }

            // Remember this batch so it can be undone
            if (importedBatchIds.isNotEmpty()) {
                // This is replaced only when something was inserted, so an import with no new rows
                // keeps the earlier batch undoable.
                lastImportedBatchIds = importedBatchIds
                _canUndoLastImport.value = true
            }

            // Status Message
            if (importedCount == 0 && duplicatesSkipped == 0) {
                _statusBanner.value = "Nenhum lançamento reconhecido no arquivo (${parseResult.format}). Verifique o formato do extrato."
            } else {
                val duplicatesMsg = if (duplicatesSkipped > 0) " ($duplicatesSkipped já existentes ignorados)" else ""
                // An invoice figure takes precedence over a balance in the banner.
                val balanceMsg = if (updatedInvoiceAmount != null) {
                    " • Fatura atual: R$ ${String.format(ptBrLocale, "%.2f", updatedInvoiceAmount)}"
                } else if (updatedBalanceAmount != null) {
                    " • Saldo: R$ ${String.format(ptBrLocale, "%.2f", updatedBalanceAmount)}"
                } else ""
                
                _statusBanner.value = "${parseResult.format} (${parseResult.detectedInstitution.displayName}): $importedCount novos importados${balanceMsg}.$duplicatesMsg"
            }

            // Trigger fresh reconciliation scan
            scanForDuplicates()
        }
    }

}
