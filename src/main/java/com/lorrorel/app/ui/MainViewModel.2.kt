package com.lorrorel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorrorel.app.data.local.DespesasDao
import com.lorrorel.app.data.local.DespesasDatabase
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.BankNotificationParser
import com.lorrorel.app.domain.parser.StatementImporter
import java.util.Calendar
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: DespesasDao = DespesasDatabase.getDatabase(application).despesasDao()
    private val ptBrLocale = Locale.forLanguageTag("pt-BR")

    // Restores dates from the dedup key, moves Nubank CSV rows stored as Santander to the
    // Nubank account and rewrites Nubank statement descriptions and categories.
    private suspend fun fixImportedTransactionDates() {
        val all = dao.getTransactionsList()
        val categories = dao.getCategoriesList()
        val toUpdate = mutableListOf<TransactionEntity>()
        for (tx in all) {
            // Only statement imports are touched; rows from other sources keep their data.
            if (tx.source != TransactionSource.OFX_IMPORT && tx.source != TransactionSource.CSV_IMPORT) continue
            // The last underscore segment is read as the date and the second as the identifier; a
            // hash with no underscore gives an empty identifier.
            val parts = tx.dedupHash.split("_")
            val datePart = parts.lastOrNull()
            var updated = tx

            // Only an 8-digit segment counts as a date; anything else leaves the timestamp alone.
            if (datePart != null && datePart.length == 8 && datePart.all { it.isDigit() }) {
                val correctMs = StatementImporter.parseOfxDateToMillis(datePart)
                val correctCal = Calendar.getInstance().apply { timeInMillis = correctMs }
                val currentCal = Calendar.getInstance().apply { timeInMillis = tx.timestamp }
                // Compares the calendar day in the default time zone, so a row on the right day
                // but at another time of day is not rewritten.
                val dateDiffers = correctCal.get(Calendar.MONTH) != currentCal.get(Calendar.MONTH) ||
                    correctCal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR) ||
                    correctCal.get(Calendar.DAY_OF_MONTH) != currentCal.get(Calendar.DAY_OF_MONTH)
                if (dateDiffers) {
                    updated = updated.copy(timestamp = correctMs, purchaseDate = correctMs, isEdited = true)
                }
            }

            // A long hex identifier marks a row that came from a Nubank CSV
            val identifier = parts.getOrNull(1) ?: ""
            // Shorter or non-hex identifiers never move a row to another institution.
            val isLongHash = identifier.length >= 28 && identifier.all { c ->
                c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
            }

            if (tx.source == TransactionSource.CSV_IMPORT && tx.institution == Institution.SANTANDER && isLongHash) {
                // Without a Nubank account the row keeps its Santander account, institution and
                // hash.
                val allAccounts = dao.getAccountsList()
                val nubankAccount = allAccounts.find { it.institution == Institution.NUBANK }
                if (nubankAccount != null) {
                    // For example "SANTANDER_<id>_<date>" with type EXPENSE becomes
                    // "NUBANK_EXPENSE_<id>_<date>".
                    val syntheticTxId = tx.dedupHash.removePrefix("SANTANDER_")
                    val newDedup = "NUBANK_${tx.type.name}_${syntheticTxId}"
                    updated = updated.copy(dedupHash = newDedup, accountId = nubankAccount.id, institution = Institution.NUBANK)
                }
            }

            // Tests updated rather than tx, so rows moved to Nubank just above are rewritten in
            // the same pass.
            if (updated.source == TransactionSource.CSV_IMPORT && updated.institution == Institution.NUBANK) {
                // Both prefixes are stripped before rebuilding, so running this again does not
                // stack "[Extrato] ".
                val desc = tx.description.removePrefix("[Extrato] ").removePrefix("[CSV] ").trim()
                val isTransfer = desc.startsWith("Transferência", ignoreCase = true) ||
                    desc.startsWith("Compra no débito", ignoreCase = true) ||
                    desc.startsWith("Valor adicionado", ignoreCase = true) ||
                    desc.startsWith("Estorno", ignoreCase = true)

                // Rows lacking " - " or a transfer-style prefix keep their description and
                // category.
                if (desc.contains(" - ") && isTransfer) {
                    val merchantPart = StatementImporter.cleanMemoToMerchant(desc)
                    val newDesc = when {
                        tx.type == TransactionType.INCOME -> "[Extrato] Entrada: $merchantPart"
                        tx.paymentMethod == PaymentMethod.PIX -> "[Extrato] Pix: $merchantPart"
                        tx.paymentMethod == PaymentMethod.DEBIT -> "[Extrato] Débito: $merchantPart"
                        else -> "[Extrato] $merchantPart"
                    }

                    // Order matters: refund wording is checked before plain "pix", so a Pix refund
                    // counts as a reimbursement.
                    val (newType, newSubtype) = if (tx.type == TransactionType.INCOME) {
                        val lower = desc.lowercase(ptBrLocale)
                        when {
                            lower.contains("estorno") || lower.contains("pix no crédito") ->
                                "Renda" to "Reembolso Recebido"
                            lower.contains("joana pereira") -> "Renda" to "Transferência Recebida"
                            lower.contains("pix") -> "Renda" to "Pix Recebido"
                            else -> "Renda" to "Transferência Recebida"
                        }
                    } else {
                        if (desc.contains("Joana Pereira", ignoreCase = true)) {
                            "Serviços Financeiros e Bancários" to "Transferência entre Contas Próprias"
                        } else {
                            val inferred = BankNotificationParser.inferTypeAndSubtype(merchantPart, desc, tx.type, tx.paymentMethod)
                            // A Pix expense left as the generic "Compras e Lazer"/"Outros" is
                            // filed as a third-party Pix transfer.
                            if (inferred.first == "Compras e Lazer" && inferred.second == "Outros" &&
                                tx.paymentMethod == PaymentMethod.PIX) {
                                "Serviços Financeiros e Bancários" to "Pix Enviado / Transferência p/ Terceiros"
                            } else {
                                inferred
                            }
                        }
                    }

                    val newCategoryId = BankNotificationParser.inferCategoryIdFromType(newType, categories)
                    val newMerchant = merchantPart.uppercase(ptBrLocale)
                    updated = updated.copy(
                        description = newDesc,
                        merchantName = newMerchant,
                        categoryId = newCategoryId,
                        type_description = newType,
                        subtype_description = newSubtype,
                    )
                }
            }

            // Data class equality means only rows with a changed field are written.
            if (updated != tx) toUpdate.add(updated)
        }
        for (t in toUpdate) {
            dao.updateTransaction(t)
        }
        reconcileNubankNovemberCsvIfPresent(categories)
    }

}
