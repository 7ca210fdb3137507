/*
 * Runs addCompleteTransaction and updateTransactionDetails on the started app's view model and
 * checks the stored rows and account balances. The add helper fixes the category text and two
 * flags, so each call differs only in amount, type, launch mode, count, frequency, base date, due
 * day, account and paid state. The expected dates show how recurring due days are clamped to month
 * length and how weekly series advance. The update test traces balances as a paid expense moves
 * between accounts and then becomes income.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.data.model.TransactionType.EXPENSE
import com.lorrorel.app.data.model.TransactionType.INCOME
import com.lorrorel.app.ui.LaunchMode.PARCELADO
import com.lorrorel.app.ui.LaunchMode.RECORRENTE
import com.lorrorel.app.ui.LaunchMode.UNICO
import com.lorrorel.app.ui.RecurrenceFrequency.MENSAL
import com.lorrorel.app.ui.RecurrenceFrequency.SEMANAL
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

/** addCompleteTransaction and updateTransactionDetails through the app's VM. */
class TransactionJobsTest : AppTest() {
    private fun MainViewModel.add(
        title: String, amount: Double, type: TransactionType, mode: LaunchMode, n: Int, freq: RecurrenceFrequency,
        base: Long, dueDay: Int, account: Long, paid: Boolean, pm: PaymentMethod = PaymentMethod.DEBIT, banner: String
    ) {
        clearBanner()
        // Category "Alimentação" and subcategory "Mercado" are fixed here. A null account is
        // passed on if the id is missing.
        addCompleteTransaction(title, amount, type, false, mode, n, freq, false, base, dueDay, "Alimentação", "Mercado",
            db { getAccountById(account) }, paid, pm)
        awaitBanner(banner)
    }

    /**
     * Matches on merchant prefix, so numbered installments such as "Celular (1/3)" are included.
     * Sorting by timestamp gives series order.
     */
    private fun rows(title: String) = db { getTransactionsList() }.filter { it.merchant.startsWith(title) }.sortedBy { it.timestamp }
    private fun balance(id: Long) = db { getAccountById(id) }!!.balance
    /**
     * clear() zeroes every field before set, so the result is exactly noon of that day. The month
     * is zero-based: 0 means January.
     */
    private fun day(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m, d, 12, 0) }.timeInMillis

    @Test
    fun addCompleteTransactionJob() {
        val vm = startApp()
        val now = System.currentTimeMillis()
        vm.add("Salário", 1000.0, INCOME, UNICO, 1, MENSAL, now, 5, 2, true, banner = "'Salário' gravado e atualizado no saldo de Itaú!")
        vm.add(" Feira ", 100.0, EXPENSE, UNICO, 1, MENSAL, now, 5, 2, true, banner = "'Feira' gravado")
        // Account 2 ends at 900 after +1000 income and a -100 paid expense, so it started at 0.
        // The title is trimmed to "Feira" and the description stored as "FEIRA".
        assertEquals(900.0, balance(2), 0.0)
        val feira = rows("Feira").single()
        assertEquals(listOf(100.0, true, "FEIRA", now), feira.run { listOf(amount, isPaid, description, timestamp) })
        // Income is stored with expenseType "Renda" even though "Alimentação" was passed.
        assertEquals(listOf("Renda", "Mercado"), rows("Salário").single().run { listOf(expenseType, expenseSubtype) })

        vm.add("Aluguel", 50.0, EXPENSE, RECORRENTE, 3, MENSAL, day(2025, 0, 15), 31, 2, true,
            banner = "'Aluguel' recorrente (Mensalmente, 3x) cadastrado!")
        val rent = rows("Aluguel")
        // With due day 31 from 15 January, each month uses the day clamped to its length: 31
        // January, 28 February, 31 March.
        assertEquals(listOf(day(2025, 0, 31), day(2025, 1, 28), day(2025, 2, 31)), rent.map { it.timestamp })
        assertEquals(listOf(true, false, false), rent.map { it.isPaid })
        assertEquals(setOf(false), rent.map { it.isVariableAmount }.toSet())
        assertEquals(1, rent.map { it.recurringGroupId }.distinct().size)
        // Only the first, paid occurrence is debited: 900 - 50 = 850.
        assertEquals(850.0, balance(2), 0.0)
        vm.add("Gás", 20.0, EXPENSE, RECORRENTE, 2, SEMANAL, day(2025, 0, 15), 31, 2, false,
            banner = "'Gás' recorrente (Semanalmente, 2x)")
        // The weekly series starts on the base date and adds 7 days, ignoring the due day of 31.
        // It is unpaid, so the balance stays at 850.
        assertEquals(listOf(day(2025, 0, 15), day(2025, 0, 22)), rows("Gás").map { it.timestamp })
        assertEquals(850.0, balance(2), 0.0)

        // Purchase date: day 10 of the month before the active due month for cycle parameters 27
        // and 3.
        val purchase = CreditCardBillingCycle.getActiveDueCalendar(27, 3).apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 10) }
        val invoice = db { getAccountById(1) }!!.currentInvoice
        vm.add("Celular", 300.0, EXPENSE, PARCELADO, 3, MENSAL, purchase.timeInMillis, 10, 1, true, PaymentMethod.CREDIT,
            "'Celular' parcelado em 3x de R$ 100,00 cadastrado!")
        val parts = rows("Celular")
        assertEquals((1..3).map { "Celular ($it/3)" }, parts.map { it.merchant })
        assertEquals(listOf(1, 2, 3), parts.map { it.installmentCurrent })
        assertEquals(setOf(100.0 to false), parts.map { it.amount to it.isPaid }.toSet())
        assertEquals(1, parts.map { it.recurringGroupId }.distinct().size)
        // 300 in 3 parts gives three unpaid 100.0 rows in one group. The invoice rises by one
        // installment, 100, not by the full 300.
        assertEquals(invoice + 100.0, db { getAccountById(1) }!!.currentInvoice, 0.001)
    }

    @Test
    fun updateTransactionDetailsJob() {
        val vm = startApp()
        db {
            updateAccount(getAccountById(2)!!.copy(balance = 400.0))
            updateAccount(getAccountById(4)!!.copy(balance = 200.0))
            insertTransaction(TransactionEntity(accountId = 2, categoryId = 1, institution = Institution.ITAU,
                description = "Mercado", merchant = "MERCADO", amount = 100.0, type = EXPENSE, paymentMethod = PaymentMethod.DEBIT))
        }
        val mp = db { getAccountById(4) }
        vm.clearBanner()
        // Moves a paid 100 expense from account 2 (400) to account 4 (200) as 40. Account 2 gets
        // 100 back (500) and account 4 is charged 40 (160).
        vm.updateTransactionDetails(db { getTransactionsList() }.single(), "  Feira  ", 40.0, EXPENSE, false, 1000L,
            "Alimentação", "Feira", mp, true)
        vm.awaitBanner("Lançamento 'Feira' atualizado e saldo sincronizado!")
        assertEquals(500.0 to 160.0, balance(2) to balance(4))
        val tx = db { getTransactionsList() }.single()
        assertEquals(listOf(4L, Institution.MERCADO_PAGO, 40.0, "Feira", "Alimentação", 1000L),
            tx.run { listOf(accountId, institution, amount, description, expenseType, timestamp) })

        vm.clearBanner()
        // A blank title and a 0.0 amount keep "Feira" and 40.0. Switching to INCOME reverses the
        // -40 and adds +40 on account 4: 160 + 80 = 240.
        vm.updateTransactionDetails(tx, " ", 0.0, INCOME, false, 1000L, "Alimentação", "", mp, true)
        vm.awaitBanner("Lançamento 'Feira' atualizado")
        assertEquals(500.0 to 240.0, balance(2) to balance(4))
        // Income sets expenseType to "Renda", and a blank subtype becomes "Pix Recebido".
        assertEquals(listOf(40.0, "Feira", "Renda", "Pix Recebido"),
            db { getTransactionsList() }.single().run { listOf(amount, description, expenseType, expenseSubtype) })
    }
}
