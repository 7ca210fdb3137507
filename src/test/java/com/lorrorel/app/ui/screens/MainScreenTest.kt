/*
 * Drives MainScreen through MainActivity against the database, seeding rows directly and then
 * checking both what the screen shows and what the tables hold after each tap. Each test starts
 * from the database, inserts transactions with `tx` at a given number of days back, calls
 * `startApp`, and then waits on database or view-model state, because the screen's writes finish
 * asynchronously. Expected balances follow from `seed`, which puts 500 in account 2 (Itaú) after
 * the initial data is seeded. Inserting rows through the DAO does not move balances, so only
 * changes made through the screen show up in the asserted totals.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

/** MainScreen from MainActivity: the list by day, the drawer, the transaction form and the dialogs. */
class MainScreenTest : ScreenTest() {
    /**
     * One day in milliseconds, used to step timestamps back from `now`.
     */
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()

    /**
     * Inserts a transaction dated `ago` days before `now` and returns the value of the insert,
     * which the tests compare with row ids.
     */
    private fun tx(desc: String, amount: Double, accountId: Long, inst: Institution, ago: Int, paid: Boolean,
                   type: TransactionType = TransactionType.EXPENSE, method: PaymentMethod = PaymentMethod.DEBIT) = db {
        insertTransaction(TransactionEntity(accountId = accountId, categoryId = 1, institution = inst, description = desc,
            merchant = "LOJA $amount", amount = amount, type = type, paymentMethod = method,
            expenseType = "Alimentação", expenseSubtype = "Supermercado", timestamp = now - ago * day, isPaid = paid))
    }

    /**
     * Seeds the initial data, then sets Nubank's open invoice and Itaú's balance so later totals
     * have a known base.
     */
    private fun seed(nubankInvoice: Double = 0.0) = db {
        AppDatabase.seedInitialData(this)
        updateAccount(getAccountById(1)!!.copy(currentInvoice = nubankInvoice))
        updateAccount(getAccountById(2)!!.copy(balance = 500.0))
    }

    private fun itau() = db { getAccountById(2)!! }
    /**
     * Matches the stored description exactly, so a title saved in upper case only matches its
     * upper-case form.
     */
    private fun rows(desc: String) = db { getTransactionsList() }.filter { it.description == desc }

    @Test
    fun listsByDayNewestFirstAndDeletesEditsAndPays() {
        seed()
        val market = tx("Mercado", 50.0, 2, Institution.ITAU, 1, false)
        val gym = tx("Academia", 70.0, 5, Institution.PICPAY, 3, true)
        val pharmacy = tx("Farmácia", 30.0, 2, Institution.ITAU, 2, true)
        val vm = startApp()
        // Mercado is 1 day old, Farmácia 2 and Academia 3, so ascending top edges mean the newest
        // day is drawn first.
        val tops = listOf("Mercado", "Farmácia", "Academia").map { node(it).getUnclippedBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        node("R$ 30,00").assertExists()
        // Each of the three days holds one transaction, so the header text appears once per day.
        compose.onAllNodesWithText("1 lançamento • Saídas", substring = true).assertCountEquals(3)

        click("Excluir", "Academia")
        click("Confirmar")
        waitUntil { db { getTransactionsList() }.none { it.id == gym } }
        val banner = vm.awaitBanner("Academia")
        click(banner)
        // Tapping the banner clears the view model's banner before the node is checked as gone.
        waitUntil { vm.statusBanner.value == null }
        node(banner).assertDoesNotExist()

        click("Editar", "Farmácia")
        node("Título").performTextReplacement("Drogaria")
        node("Valor").performTextReplacement("45,50")
        click("Salvar")
        waitUntil { rows("Drogaria").isNotEmpty() }
        assertEquals(45.5, rows("Drogaria").single { it.id == pharmacy }.amount, 0.0)
        // Farmácia was already paid at 30, so raising it to 45,50 takes another 15,50: 500 - 15,5
        // = 484,5.
        assertEquals(484.5, itau().balance, 0.001)

        click("Pagar", "Mercado")
        click("Confirmar pagamento")
        waitUntil { db { getTransactionsList() }.single { it.id == market }.isPaid }
        // Paying the 50 Mercado row takes Itaú from 484,5 to 434,5.
        assertEquals(434.5, itau().balance, 0.001)
    }

    @Test
    fun drawerFormAddsRecurringSeriesAndDeleteRemovesIt() {
        startApp()
        click("Menu")
        click("Novo lançamento")
        node("Título").performTextReplacement("Academia")
        // A value that does not parse keeps Salvar disabled.
        node("Valor").performTextReplacement("abc")
        node("Salvar").assertIsNotEnabled()
        node("Valor").performTextReplacement("100")
        pick("Lançamento: Único", "Recorrente")
        // The "3" is the one inside a scrollable picker, not any other text 3 on screen.
        compose.onNode(hasText("3") and hasAnyAncestor(hasScrollToIndexAction())).performClick()
        pick("Frequência: Mensal", "Mensal")
        click("Salvar")
        waitFor("Academia (3/3)")
        // The three occurrences are stored under the upper-case title, while the list shows
        // "Academia (n/3)".
        assertEquals(3, rows("ACADEMIA").size)
        (1..3).forEach { node("Academia ($it/3)").assertExists() }
        // Monthly occurrences fall on different days, so each gets its own day header of 100.
        compose.onAllNodesWithText("1 lançamento • Saídas R$ 100,00", substring = true).assertCountEquals(3)

        click("Excluir", "Academia (2/3)")
        // Deleting the whole series removes all three rows, not only the tapped one.
        click("Excluir série")
        waitUntil { rows("ACADEMIA").isEmpty() }
    }

    @Test
    fun linksOriginPaysInvoiceFromDrawerAndSwipeRequestsDelete() {
        seed(80.0)
        val salary = tx("Salário", 100.0, 4, Institution.MERCADO_PAGO, 1, true, TransactionType.INCOME, PaymentMethod.PIX)
        tx("Cinema", 80.0, 1, Institution.NUBANK, 0, false, method = PaymentMethod.CREDIT)
        val vm = startApp()

        click("Vincular origem", "Salário")
        click("Itaú")
        waitUntil { db { getTransactionsList() }.single { it.id == salary }.type == TransactionType.TRANSFER }
        // Linking the paid 100 salary to Itaú turns it into a transfer and takes 100 from Itaú:
        // 500 → 400, in both the table and the view model's second account.
        waitUntil { itau().balance == 400.0 && vm.accounts.value[1].balance == 400.0 }

        click("Menu")
        click("Fatura Nubank")
        inDialog("Fatura Nubank").assertExists()
        // Nubank closes on the 27th and is due on the 3rd: closed from the 27th until it is due.
        inDialog(if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) in 4..26) "Fatura aberta" else "Fatura fechada").assertExists()
        node("Total: R$ 80,00").assertExists()
        click("Pagar com Itaú")
        // Paying the 80 invoice from Itaú clears Nubank's invoice and leaves Itaú at 400 - 80 =
        // 320.
        waitUntil { db { getAccountById(1)!!.currentInvoice } == 0.0 }
        waitUntil { itau().balance == 320.0 }

        // Swiping the row only asks for confirmation; the texts checked below belong to that
        // prompt, and nothing is deleted.
        node("Cinema").onParent().performTouchInput { swipeRight() }
        node("Excluir lançamento").assertExists()
        node("Excluir \"Cinema\" (R$ 80,00)?").assertExists()
    }

    @Test
    fun drawerReviewsDuplicatesAndTotalOpensAccounts() {
        seed()
        // Two identical Padaria rows make one duplicate pair.
        repeat(2) { tx("Padaria", 12.0, 2, Institution.ITAU, 0, true) }
        startApp()
        // Tapping the total opens the accounts page, which shows "Nova conta".
        click("Saldo total: R$ 500,00")
        node("Nova conta").assertExists()
        waitFor("Revisar duplicados (1)")
        click("Menu")
        click("Revisar duplicados (1)")
        inDialog("Possíveis duplicados").assertExists()
        click("Excluir duplicado")
        waitUntil { rows("Padaria").size == 1 }
    }
}
