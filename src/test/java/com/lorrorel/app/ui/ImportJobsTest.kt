/*
 * Feeds statement text from the parser fixtures into importStatementText for Nubank and reads each
 * result banner. The steps in order are an OFX import, a repeat that is deduplicated, and a CSV
 * import. A card OFX follows whose rows update the current invoice, and one of its entries is
 * skipped because it matches a manual row. undoLastImport then removes only the most recent batch.
 * Unrecognised text gives an error banner without failing the test.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.BANK_CSV
import com.lorrorel.app.domain.parser.BANK_OFX
import com.lorrorel.app.domain.parser.BANK_OFX_HASHES
import com.lorrorel.app.domain.parser.cardOfx
import com.lorrorel.app.domain.parser.xmlStmt
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** importStatementText and undoLastImport from the app's start. */
class ImportJobsTest : AppTest() {
    @Test
    fun importStatementsAndUndo() {
        val vm = startApp()
        // Clears the banner, imports, and returns the first banner that appears.
        fun import(text: String): String {
            vm.clearBanner()
            vm.importStatementText(text, Institution.NUBANK)
            waitUntil { vm.statusBanner.value != null }
            return vm.statusBanner.value!!
        }
        fun nubank() = db { getAccountById(1)!! }

        assertEquals("OFX (Nubank): 3 novos importados • Saldo: R$ 1471,10.", import(BANK_OFX))
        val rows = db { getTransactionsList() }
        assertEquals(BANK_OFX_HASHES.toSet(), rows.map { it.dedupHash }.toSet())
        // Imported rows are tagged OFX_IMPORT, and their descriptions get the "[Extrato] " prefix.
        assertTrue(rows.all { it.source == TransactionSource.OFX_IMPORT && it.description.startsWith("[Extrato] ") })
        assertEquals(1471.10, nubank().balance, 0.001)

        // A repeat of the same OFX adds nothing: all 3 dedupHash values already exist, and the
        // balance is unchanged.
        assertEquals("OFX (Nubank): 0 novos importados • Saldo: R$ 1471,10. (3 já existentes ignorados)", import(BANK_OFX))
        assertEquals("CSV (Nubank): 2 novos importados • Saldo: R$ 1716,10.", import(BANK_CSV))
        assertTrue(db { getTransactionsList() }.any { it.dedupHash == "NUBANK_EXPENSE_6b03aa901c2d4e3f8a9b0c1d2e3f4a5b_5.00_20261110" })

        val fmt = SimpleDateFormat("yyyyMMdd", Locale.US)
        val days = listOf(0, -10).map { Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, it) }.time }
        val (today, earlier) = days.map { fmt.format(it) }
        // Noon of the day ten days back, matching the date of the "Uber Trip" entry below.
        // Together with the -20.00 amount, that makes the entry count as already existing.
        val manualDay = fmt.parse(earlier)!!.time + 43_200_000
        db { insertTransaction(TransactionEntity(accountId = 1, categoryId = 1, institution = Institution.NUBANK, description = "Uber",
            merchant = "Uber", amount = 20.0, type = TransactionType.EXPENSE, paymentMethod = PaymentMethod.CREDIT, timestamp = manualDay)) }
        val entries = listOf(Triple(today, -42.50, "Supermercado"), Triple(earlier, -39.90, "Netflix.com"), Triple(earlier, 10.0, "Estorno"))
        val active = CreditCardBillingCycle.getActiveDueCalendar(27, 3).let { it.get(Calendar.MONTH) to it.get(Calendar.YEAR) }
        // Only entries whose purchase date falls in the active cycle for parameters 27 and 3 are
        // summed. Amounts are negated, so purchases add and the 10.0 refund subtracts. If all
        // three fall in the cycle, delta is 42.5 + 39.9 - 10.0 = 72.4.
        val delta = entries.filter { CreditCardBillingCycle.calculateInvoiceForPurchase(fmt.parse(it.first)!!.time, 27, 3) == active }
            .sumOf { -it.second }
        assertTrue(delta > 0)
        val invoice = nubank().currentInvoice + delta
        val card = cardOfx(*entries.mapIndexed { i, e -> xmlStmt(e.first, "%.2f".format(Locale.US, e.second), "c$i", e.third) }.toTypedArray(),
            xmlStmt(earlier, "-20.00", "c9", "Uber Trip"))
        // The expected invoice is formatted with Locale.GERMANY to get the comma decimal used in
        // the banner.
        assertEquals("OFX (Nubank): 3 novos importados • Fatura atual: R$ ${"%.2f".format(Locale.GERMANY, invoice)}. (1 já existentes ignorados)", import(card))
        assertEquals(invoice, nubank().currentInvoice, 0.001)
        // 3 OFX rows, 2 CSV rows, 1 manual row and 3 card rows.
        assertEquals(9, db { getTransactionsList() }.size)

        vm.clearBanner()
        vm.undoLastImport()
        // Only the last import's 3 card rows are removed. The earlier imports and the manual row
        // stay, leaving 6.
        assertEquals("↩Última importação desfeita (3 lançamentos removidos).", vm.awaitBanner("desfeita"))
        val left = db { getTransactionsList() }
        assertEquals(6, left.size)
        // The card entries were given ids c0..c2, so no remaining dedupHash contains "_c".
        assertTrue(left.none { it.dedupHash.contains("_c") })

        assertEquals("Nenhum lançamento reconhecido no arquivo (Desconhecido). Verifique o formato do extrato.", import("Olá, não é extrato.\n"))
    }
}
