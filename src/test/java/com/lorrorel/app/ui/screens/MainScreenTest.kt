package com.lorrorel.app.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.lorrorel.app.AppTest
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 2: MainScreen lists the transactions newest first and its row actions reach the VM. */
// Wider than 320dp, a dialog holding a text field never idles in Robolectric (robolectric#8460).
@Config(qualifiers = "w320dp-h1600dp")
class MainScreenTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val day = 86_400_000L
    private val now = System.currentTimeMillis()

    private fun tx(desc: String, amount: Double, accountId: Long, inst: Institution, ago: Int, paid: Boolean,
                   type: TransactionType = TransactionType.EXPENSE, method: PaymentMethod = PaymentMethod.DEBIT) = db {
        insertTransaction(TransactionEntity(accountId = accountId, categoryId = 1, institution = inst, description = desc,
            merchant = "LOJA $amount", amount = amount, type = type, paymentMethod = method,
            expenseType = "Alimentação", expenseSubtype = "Supermercado", timestamp = now - ago * day, isPaid = paid))
    }

    private fun click(button: String, row: String) =
        compose.onNode(hasText(button) and hasAnySibling(hasText(row))).performClick()

    private fun seed(nubankInvoice: Double = 0.0) = db {
        AppDatabase.seedInitialData(this)
        updateAccount(getAccountById(1)!!.copy(currentInvoice = nubankInvoice))
        updateAccount(getAccountById(2)!!.copy(balance = 500.0))
    }

    private fun itau() = db { getAccountById(2)!! }

    @Test
    fun listsNewestFirstAndDeletesEditsAndPays() {
        seed()
        val market = tx("Mercado", 50.0, 2, Institution.ITAU, 1, false)
        val gym = tx("Academia", 70.0, 5, Institution.PICPAY, 3, true)
        val pharmacy = tx("Farmácia", 30.0, 5, Institution.PICPAY, 2, false)
        val vm = startApp()
        val tops = listOf("Mercado", "Farmácia", "Academia").map { compose.onNodeWithText(it).getUnclippedBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        compose.onNodeWithText("R$ 30,00").assertExists()
        compose.onAllNodesWithText("Alimentação > Supermercado").assertCountEquals(3)

        click("Excluir", "Academia")
        compose.onNodeWithText("Confirmar").performClick()
        waitUntil { db { getTransactionsList() }.none { it.id == gym } }
        val banner = vm.awaitBanner("Academia")
        compose.onNodeWithText(banner).performClick()
        waitUntil { vm.statusBanner.value == null }
        compose.onNodeWithText(banner).assertDoesNotExist()

        click("Editar", "Farmácia")
        compose.onNodeWithText("Título").performTextReplacement("Drogaria")
        compose.onNodeWithText("Valor").performTextReplacement("45,50")
        compose.onNodeWithText("Salvar").performClick()
        waitUntil { db { getTransactionsList() }.single { it.id == pharmacy }.description == "Drogaria" }
        assertEquals(45.5, db { getTransactionsList() }.single { it.id == pharmacy }.amount, 0.0)

        click("Pagar", "Mercado")
        compose.onNodeWithText("Confirmar pagamento").performClick()
        waitUntil { db { getTransactionsList() }.single { it.id == market }.isPaid }
        assertEquals(450.0, itau().balance, 0.001)
    }

    @Test
    fun linksOriginPaysCardInvoiceAndSwipeRequestsDelete() {
        seed(80.0)
        val salary = tx("Salário", 100.0, 4, Institution.MERCADO_PAGO, 1, true, TransactionType.INCOME, PaymentMethod.PIX)
        tx("Cinema", 80.0, 1, Institution.NUBANK, 0, false, method = PaymentMethod.CREDIT)
        val vm = startApp()

        click("Vincular origem", "Salário")
        compose.onNodeWithText("Itaú").performClick()
        waitUntil { db { getTransactionsList() }.single { it.id == salary }.type == TransactionType.TRANSFER }
        waitUntil { itau().balance == 400.0 && vm.accounts.value[1].balance == 400.0 }

        click("Fatura", "Cinema")
        compose.onNodeWithText("Fatura Nubank").assertExists()
        compose.onNodeWithText("Total: R$ 80,00").assertExists()
        compose.onNodeWithText("Pagar com Itaú").performClick()
        waitUntil { db { getAccountById(1)!!.currentInvoice } == 0.0 }
        waitUntil { itau().balance == 320.0 }

        compose.onNodeWithText("Cinema").onParent().performTouchInput { swipeRight() }
        compose.onNodeWithText("Excluir lançamento").assertExists()
        compose.onNodeWithText("Excluir \"Cinema\" (R$ 80,00)?").assertExists()
    }
}
