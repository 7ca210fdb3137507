/*
 * Tests the view model's payment, deletion, transfer and clearing jobs by checking account
 * balances, invoices and transaction rows after each banner. The top-level helpers are shared by
 * the other job tests in this package. jobTx builds a transaction with category 1. put inserts it
 * and returns a copy carrying the new id. acct, setAcct and row read or update single records.
 * Every worked amount below starts from balances set with setAcct, so the expected numbers are
 * plain arithmetic on those values.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.Institution.*
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.PaymentMethod.CREDIT
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.data.model.TransactionType.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Defaults: paid, DEBIT, EXPENSE, the current time, MANUAL source and an empty dedupHash. merchant
 * falls back to desc.
 */
internal fun jobTx(
    acc: Long, inst: Institution, amount: Double, paid: Boolean = true, pm: PaymentMethod = PaymentMethod.DEBIT,
    type: TransactionType = EXPENSE, desc: String = "Conta", merchant: String = desc, group: String? = null,
    time: Long = System.currentTimeMillis(), src: TransactionSource = TransactionSource.MANUAL, hash: String = ""
) = TransactionEntity(
    accountId = acc, categoryId = 1L, institution = inst, description = desc, merchant = merchant, amount = amount,
    type = type, paymentMethod = pm, timestamp = time, isPaid = paid, recurringGroupId = group, source = src, dedupHash = hash
)

/**
 * insertTransaction returns the new id. Copying it into the entity lets the result be compared
 * with rows read back from the database.
 */
internal fun AppTest.put(t: TransactionEntity) = t.copy(id = db { insertTransaction(t) })
internal fun AppTest.acct(id: Long) = db { getAccountById(id)!! }
/**
 * Read, modify and write inside one db call. Throws if the account does not exist.
 */
internal fun AppTest.setAcct(id: Long, f: (AccountEntity) -> AccountEntity) = db { updateAccount(f(getAccountById(id)!!)) }
/**
 * Null once the row has been deleted.
 */
internal fun AppTest.row(id: Long) = db { getTransactionsList() }.firstOrNull { it.id == id }

/** Payment, delete and transfer jobs of the VM. */
class PaymentJobsTest : AppTest() {
    @Test
    fun markBillAsPaidMovesMoneyOnce() {
        val vm = startApp()
        setAcct(2) { it.copy(balance = 1000.0) }
        val bill = put(jobTx(2, ITAU, 100.0, paid = false, desc = "Luz"))
        // Paying 90.0 on a 100.0 bill stores 90.0 as the amount and takes it from the balance:
        // 1000 - 90 = 910.
        vm.markBillAsPaid(bill, 90.0)
        assertEquals("'Luz' paga (R$ 90,00) e descontada da conta!", vm.awaitBanner("Luz"))
        assertEquals(910.0, acct(2).balance, 0.001)
        row(bill.id)!!.let { assertTrue(it.isPaid); assertEquals(90.0, it.amount, 0.001) }
        vm.clearBanner()
        // Paying a row that is already paid still shows a banner but does not debit the account
        // again.
        vm.markBillAsPaid(row(bill.id)!!)
        vm.awaitBanner("Luz")
        assertEquals(910.0, acct(2).balance, 0.001)

        val inv = acct(1).currentInvoice
        val buy = put(jobTx(1, NUBANK, 50.0, paid = false, pm = CREDIT, desc = "Loja"))
        // A credit purchase goes onto the card's currentInvoice, and the balance stays 0.0.
        vm.markBillAsPaid(buy)
        assertEquals("'Loja' (R$ 50,00) somada à fatura de Nubank!", vm.awaitBanner("Loja"))
        assertEquals(inv + 50.0, acct(1).currentInvoice, 0.001)
        assertEquals(0.0, acct(1).balance, 0.001)
    }

    @Test
    fun payRemainingInstallmentsWithDiscount() {
        val vm = startApp()
        setAcct(2) { it.copy(balance = 1000.0) }
        val paid = put(jobTx(2, ITAU, 100.0, desc = "TV", group = "g"))
        repeat(3) { put(jobTx(2, ITAU, 100.0, paid = false, desc = "TV", group = "g")) }
        // Three unpaid 100.0 installments (300.0) are settled for 240.0, so each becomes 80.0. The
        // row that was already paid stays untouched, and the balance drops by 240: 1000 - 240 =
        // 760.
        vm.payRemainingInstallments("g", 240.0)
        assertEquals(
            "3 parcelas restantes foram quitadas com sucesso com desconto (de R$ 300.00 por R$ 240.00)!",
            vm.awaitBanner("quitadas")
        )
        val rows = db { getTransactionsList() }.filter { it.id != paid.id }
        assertEquals(3, rows.size)
        rows.forEach { assertTrue(it.isPaid); assertEquals(80.0, it.amount, 0.001); assertEquals("TV (Quitado)", it.description) }
        assertEquals(paid, row(paid.id))
        assertEquals(760.0, acct(2).balance, 0.001)
        // With nothing pending, the job only reports it, and the balance stays 760.
        vm.payRemainingInstallments("g", null)
        vm.awaitBanner("Todas as parcelas desta série já estão pagas.")
        assertEquals(760.0, acct(2).balance, 0.001)
    }

    @Test
    fun deletesReversePaidEffects() {
        val vm = startApp()
        setAcct(2) { it.copy(balance = 500.0) }
        setAcct(1) { it.copy(currentInvoice = 50.0) }
        // Deleting a paid debit expense refunds it: 500 + 100 = 600.
        vm.deleteTransaction(put(jobTx(2, ITAU, 100.0, desc = "Mercado")))
        assertEquals("Lançamento 'Mercado' removido!", vm.awaitBanner("Mercado"))
        assertEquals(600.0, acct(2).balance, 0.001)
        // Removing an 80.0 paid credit row from an invoice of 50.0 leaves 0.0, not -30.0.
        vm.deleteTransaction(put(jobTx(1, NUBANK, 80.0, pm = CREDIT, desc = "Cartao")))
        vm.awaitBanner("Cartao")
        assertEquals(0.0, acct(1).currentInvoice, 0.001)
        assertTrue(db { getTransactionsList() }.isEmpty())

        val g = listOf(true, true, false).map { put(jobTx(2, ITAU, 50.0, it, desc = "Academia", merchant = "GYM", group = "g")) }
        // Deleting any member removes the whole group. Only the two paid rows are refunded: 600 +
        // 2 × 50 = 700.
        vm.deleteTransactionGroup(g[2])
        assertEquals("Todas as parcelas/recorrências de 'GYM' foram removidas!", vm.awaitBanner("GYM"))
        assertEquals(700.0, acct(2).balance, 0.001)
        assertTrue(db { getTransactionsList() }.isEmpty())

        val h = listOf(true, true, false, false).map { put(jobTx(2, ITAU, 30.0, it, group = "h")) }
        // Called on h[1], which is paid, the job removes every row except h[0]. Of the removed
        // rows, only h[1] was paid, so 30 goes back: 700 + 30 = 730.
        vm.deletePendingInstallments(h[1])
        assertEquals(
            "3 parcelas restantes/futuras foram removidas (1 pagas mantidas no histórico).",
            vm.awaitBanner("parcelas restantes")
        )
        assertEquals(listOf(h[0]), db { getTransactionsList() })
        assertEquals(730.0, acct(2).balance, 0.001)
    }

    @Test
    fun transfersBetweenAccounts() {
        val vm = startApp()
        setAcct(2) { it.copy(balance = 500.0) }
        setAcct(5) { it.copy(balance = 300.0) }
        // Moves 200 from account 2 to account 4. The single TRANSFER row recorded is filed under
        // the destination account.
        vm.performTransferBetweenAccounts(acct(2), acct(4), 200.0)
        assertEquals("Transferência de R$ 200,00 (Itaú -> Mercado Pago) realizada!", vm.awaitBanner("Transferência"))
        assertEquals(300.0, acct(2).balance, 0.001)
        assertEquals(200.0, acct(4).balance, 0.001)
        val t = db { getTransactionsList() }.single()
        assertEquals(listOf(TRANSFER, 4L, 200.0, "Transferência: Itaú -> Mercado Pago"), listOf(t.type, t.accountId, t.amount, t.description))

        val inc = put(jobTx(4, MERCADO_PAGO, 150.0, type = INCOME, desc = "Pix"))
        // Linking takes 150 from PicPay (300 - 150 = 150) and turns the income row into a TRANSFER
        // with both account names.
        vm.linkTransferOriginAccount(inc, acct(5))
        assertEquals("⇄ Vinculado! R$ 150,00 debitado de PicPay.", vm.awaitBanner("Vinculado"))
        assertEquals(150.0, acct(5).balance, 0.001)
        row(inc.id)!!.let { assertEquals(TRANSFER, it.type); assertEquals("Transferência: PicPay -> Mercado Pago", it.description) }
    }

    @Test
    fun payCreditCardInvoiceFullPartialAndWithBalance() {
        val vm = startApp()
        setAcct(2) { it.copy(balance = 1000.0) }
        setAcct(1) { it.copy(currentInvoice = 500.0) }
        val items = listOf(300.0, 200.0).map { put(jobTx(1, NUBANK, it, false, CREDIT)) }
        // 200 of a 500 invoice is 40%. Each listed item is marked paid with its amount scaled by
        // 0.4 (300 → 120, 200 → 80). The invoice drops to 300 and the paying balance to 800.
        vm.payCreditCardInvoice(acct(1), acct(2), 200.0, items)
        vm.awaitBanner("Pagamento parcial de 40.0% da fatura")
        assertEquals(800.0, acct(2).balance, 0.001)
        assertEquals(300.0, acct(1).currentInvoice, 0.001)
        items.forEach { row(it.id)!!.let { r -> assertTrue(r.isPaid); assertEquals(it.amount * 0.4, r.amount, 0.001) } }

        setAcct(3) { it.copy(currentInvoice = 100.0) }
        val s = put(jobTx(3, SANTANDER, 100.0, false, CREDIT))
        // A payment equal to the invoice settles it fully. The row keeps its amount, the invoice
        // goes to 0 and the balance to 700.
        vm.payCreditCardInvoice(acct(3), acct(2), 100.0, listOf(s))
        vm.awaitBanner("quitada com sucesso")
        assertEquals(700.0, acct(2).balance, 0.001)
        assertEquals(0.0, acct(3).currentInvoice, 0.001)
        row(s.id)!!.let { assertTrue(it.isPaid); assertEquals(100.0, it.amount, 0.001) }

        db { deleteAllTransactions() }
        val open = put(jobTx(1, NUBANK, 150.0, false, CREDIT))
        // A suspend function, so runBlocking ensures the banner and data are final before they are
        // read. The invoice goes from 300 to 150 and the balance from 700 to 550. A paid DEBIT
        // expense row records the payment on the paying account.
        runBlocking { vm.payCreditCardInvoiceWithBalance(150.0, acct(2), acct(1), listOf(open)) }
        assertEquals("Fatura de Nubank paga com sucesso utilizando saldo de Itaú!", vm.statusBanner.value)
        assertEquals(550.0, acct(2).balance, 0.001)
        assertEquals(150.0, acct(1).currentInvoice, 0.001)
        assertTrue(row(open.id)!!.isPaid)
        val h = db { getTransactionsList() }.single { it.id != open.id }
        assertEquals(listOf("Pagamento de Fatura - Nubank", 2L, 150.0, EXPENSE, PaymentMethod.DEBIT, true),
            listOf(h.description, h.accountId, h.amount, h.type, h.paymentMethod, h.isPaid))
        val before = db { getAccountsList() to getTransactionsList() }
        // An amount of 0.0 changes neither accounts nor transactions.
        runBlocking { vm.payCreditCardInvoiceWithBalance(0.0, acct(2), acct(1), listOf(open.copy(isPaid = false))) }
        assertEquals(before, db { getAccountsList() to getTransactionsList() })
    }

    @Test
    fun clearAllJobs() {
        val vm = startApp()
        put(jobTx(2, ITAU, 10.0))
        // This job removes rows only; account values are left alone.
        vm.clearAllTransactions()
        vm.awaitBanner("Todos os lançamentos foram limpos!")
        assertTrue(db { getTransactionsList() }.isEmpty())

        put(jobTx(2, ITAU, 10.0))
        setAcct(2) { it.copy(balance = 99.0) }
        setAcct(1) { it.copy(currentInvoice = 77.0) }
        // The same preference file and key that hold pairs confirmed as legitimate. Seeding them
        // shows the full reset also clears them.
        val prefs = context.getSharedPreferences("despesas_duplicate_prefs", 0)
        prefs.edit().putStringSet("legitimate_pairs", setOf("1_2")).commit()
        val accs = db { getAccountsList() }
        vm.clearAllTransactionsAndResetBalances()
        vm.awaitBanner("Dados zerados!")
        assertTrue(db { getTransactionsList() }.isEmpty())
        // Each account keeps every field except balance and currentInvoice, which are zeroed.
        assertEquals(accs.map { it.copy(balance = 0.0, currentInvoice = 0.0) }, db { getAccountsList() })
        assertTrue(prefs.getStringSet("legitimate_pairs", null) == null)
    }
}
