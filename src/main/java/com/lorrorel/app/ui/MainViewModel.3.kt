package com.lorrorel.app.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.BankNotificationParser
import com.lorrorel.app.domain.parser.StatementImporter
import java.util.Locale

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val dbMigrate = (application as DespesasApp).database
    private val dao = dbMigrate.despesasDao()
    private val ptBrLocale = Locale("pt", "BR")

    /**
     * Se o CSV de novembro do Nubank foi importado, recria os envios Pix que faltam no extrato
     * e, com o saldo da conta zerado, grava 56,04. Executa uma única vez.
     */
    private suspend fun reconcileNubankNovemberCsvIfPresent(categories: List<CategoryEntity>) {
        val migPrefs = getApplication<Application>().getSharedPreferences("despesas_migrations", Context.MODE_PRIVATE)
        val key = "nubank_nov_csv_reconciled_v1"
        // The flag is set only after every step succeeds. An early return or an interrupted run
        // leaves it unset, so the check repeats on the next call.
        if (migPrefs.getBoolean(key, false)) return

        val txs = dao.getTransactionsList()
        val hasNovemberCsvFile = txs.any {
            // This fragment in a NUBANK dedupHash marks the imported file; with no such row
            // nothing is inserted or changed.
            it.institution == Institution.NUBANK && it.dedupHash.contains("6b03aa90", ignoreCase = true)
        }
        if (!hasNovemberCsvFile) return

        val nuAccount = dao.getAccountsList().find { it.institution == Institution.NUBANK } ?: return

        data class MissingPixNoCreditoSpec(
            val dateStr: String,
            val amount: Double,
            val uuid: String,
            val rawMemo: String
        )

        val missing = listOf(
            MissingPixNoCreditoSpec("20261110", 5.0, "6af2f07a8e624e38ad22aadf150a8100", "Transferência enviada pelo Pix - FULANO DE TAL - •••.000.000-•• - BCO BRADESCO S.A. (0237) Agência: 0001 Conta: 0000000-0"),
            MissingPixNoCreditoSpec("20261114", 100.0, "6af88bf72e574bb29d3277dfc8351b4f", "Transferência enviada pelo Pix - BELTRANO DE TAL - •••.000.000-•• - PICPAY (0380) Agência: 1 Conta: 00000000-0"),
            MissingPixNoCreditoSpec("20261117", 15.82, "6afc643a8a6c4d88898528a84d6a042f", "Transferência enviada pelo Pix - 99 FOOD - 60.112.920/0001-23 - BANCO BTG PACTUAL S.A. (0208) Agência: 30 Conta: 906046-0"),
            MissingPixNoCreditoSpec("20261118", 10.00, "6afdda6d825442edb4ad229429dcd24a", "Transferência enviada pelo Pix - CICRANA DE TAL - •••.000.000-•• - BCO DO BRASIL S.A. (0001) Agência: 0001 Conta: 000000-0")
        )

        for (spec in missing) {
            /**
             * Only the first 28 of the 32 uuid characters are matched. A row whose hash shares
             * that prefix and whose amount is within 0.01 counts as present, so reruns never
             * insert duplicates.
             */
            val uuidSlice = spec.uuid.take(28)
            val exists = txs.any {
                it.institution == Institution.NUBANK &&
                    it.type == TransactionType.EXPENSE &&
                    kotlin.math.abs(it.amount - spec.amount) < 0.01 &&
                    it.dedupHash.contains(uuidSlice, ignoreCase = true)
            }
            if (exists) continue

            val cleanDesc = StatementImporter.cleanMemoToMerchant(spec.rawMemo)
            val inferred = BankNotificationParser.inferTypeAndSubtype(cleanDesc, spec.rawMemo, TransactionType.EXPENSE, PaymentMethod.PIX)
            /**
             * A catch-all "Compras e Lazer"/"Outros" result is replaced with the Pix transfer
             * subtype. Any more specific inference is kept.
             */
            val (finalType, finalSubtype) = if (inferred.first == "Compras e Lazer" && inferred.second == "Outros") {
                "Serviços Financeiros e Bancários" to "Pix Enviado / Transferência p/ Terceiros"
            } else {
                inferred
            }

            val categoryId = BankNotificationParser.inferCategoryIdFromType(finalType, categories)
            val date = StatementImporter.parseOfxDateToMillis(spec.dateStr)
            /**
             * Locale.US forces a dot decimal, so 15.82 on "20261117" gives "..._15.82_20261117" on
             * every device.
             */
            val dedupHash = "NUBANK_EXPENSE_${spec.uuid}_${String.format(Locale.US, "%.2f", spec.amount)}_${spec.dateStr}"

            dao.insertTransaction(
                TransactionEntity(
                    accountId = nuAccount.id,
                    categoryId = categoryId,
                    institution = Institution.NUBANK,
                    description = "[Extrato] Pix: $cleanDesc",
                    rawDescription = cleanDesc.uppercase(ptBrLocale),
                    amount = spec.amount,
                    type = TransactionType.EXPENSE,
                    paymentMethod = PaymentMethod.PIX,
                    finalType = finalType,
                    finalSubtype = finalSubtype,
                    timestamp = date,
                    postingDate = date,
                    isPaid = true,
                    source = TransactionSource.CSV_IMPORT,
                    dedupHash = dedupHash
                )
            )
        }

        // Saldo zerado: grava o saldo esperado após os envios.
        if (kotlin.math.abs(nuAccount.balance) < 0.01) {
            dao.updateAccount(nuAccount.copy(balance = 56.04))
        }
        migPrefs.edit().putBoolean(key, true).apply()
    }

    private suspend fun alignCreditCardCycles() {
        val migPrefs = getApplication<Application>().getSharedPreferences("despesas_migrations", Context.MODE_PRIVATE)
        val alreadyItauToChecking = migPrefs.getBoolean("itau_to_checking_v1", false)
        // The flag is read once before the loop, so every ITAU card is converted in the same pass.
        dao.getAccountsList().forEach { acc ->
            when {
                // Converte, uma única vez, cartão Itaú em conta corrente.
                !alreadyItauToChecking && acc.institution == Institution.ITAU && acc.type == AccountType.CREDIT_CARD -> {
                    dao.updateAccount(
                        acc.copy(
                            type = AccountType.CHECKING,
                            name = if (acc.name.contains("Itaúcard", ignoreCase = true)) "Itaú" else acc.name,
                            currentInvoice = 0.0
                        )
                    )
                }

                acc.type != AccountType.CREDIT_CARD -> {
                    if (acc.currentInvoice > 0.0) {
                        dao.updateAccount(acc.copy(currentInvoice = 0.0))
                    }
                }

                else -> {
                    val fixed = when {
                        acc.institution == Institution.NUBANK && (acc.closingDay != 27 || acc.dueDay != 3) ->
                            acc.copy(closingDay = 27, dueDay = 3)
                        acc.institution == Institution.SANTANDER && (acc.closingDay != 30 || acc.dueDay != 7) ->
                            acc.copy(closingDay = 30, dueDay = 7)
                        else -> acc
                    }
                    // Data class equality means an account is written only when its days actually
                    // changed.
                    if (fixed != acc) dao.updateAccount(fixed)
                }
            }
        }
        if (!alreadyItauToChecking) {
            migPrefs.edit().putBoolean("itau_to_checking_v1", true).apply()
        }
        // This runs on every call, after the account updates above.
        realignCreditCardInstallmentsAndCurrentInvoices()
    }
}
