/*
 * Exercises each page reached by its tab from MainActivity's start, entering values through the
 * screen and checking the database or view model for the result. The helpers find an account by
 * name, read all transactions, and find a text inside the card that contains a given title.
 * `answerPicker` stands in for the system file picker: it takes the intent the screen launched and
 * returns a file URI with RESULT_OK, so import, export and restore run against real files in the
 * app's files directory. It needs `startApp` to have created the scenario first.
 */
package com.lorrorel.app.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.BANK_OFX
import com.lorrorel.app.ui.LaunchMode
import com.lorrorel.app.ui.RecurrenceFrequency
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The pages Contas, Categorias, Resumo, Assistente and Ajustes, each reached from MainActivity's start. */
class PagesTest : ScreenTest() {
    private fun account(name: String) = db { getAccountsList() }.single { it.name == name }
    private fun rows() = db { getTransactionsList() }
    /**
     * Matches `text` only under an ancestor that has a child showing `card`, so same-named buttons
     * in other cards are skipped.
     */
    private fun inCard(text: String, card: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasAnyChild(hasText(card))))

    /** Answers the file picker that the screen started with the given file. */
    private fun answerPicker(file: File): Intent {
        // Idles first so the picker launch has been recorded before it is read.
        compose.waitForIdle()
        lateinit var intent: Intent
        scenario!!.onActivity {
            intent = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The launching intent is returned so callers can check its extras, such as the suggested
        // file name.
        return intent
    }

    @Test
    fun accountsPage() {
        startApp()
        tab("Contas")
        click("Nova conta")
        fill("Nome", "Inter")
        fill("Saldo inicial", "1000")
        click("Adicionar")
        // With no other money in any account, the total equals Inter's 1000.
        waitFor("Saldo total: R$ 1000,00")
        click("Transferir")
        pick("De: -", "Inter")
        pick("Para: -", "Itaú")
        fill("Valor", "300")
        click("Confirmar")
        waitUntil { account("Itaú").balance == 300.0 }
        // Moving 300 from Inter leaves it 700 and gives Itaú 300.
        assertEquals(700.0, account("Inter").balance, 0.0)
        // The second toggle leaves out an account holding 300, so the total drops from 1000 to
        // 700.
        compose.onAllNodesWithText("Somar no saldo total")[1].performClick()
        waitFor("Saldo total: R$ 700,00")
    }

    @Test
    fun categoriesPage() {
        startApp()
        tab("Categorias")
        click("Adicionar", "Nova categoria")
        fill("Nova categoria", "Jardim")
        click("Adicionar", "Nova categoria")
        waitFor("Jardim")
        // Adding Jardim brings the category count to 25.
        assertEquals(25, db { getCategoriesList() }.size)
        inCard("Nova subcategoria", "Jardim").performTextReplacement("Mudas")
        inCard("Adicionar", "Jardim").performClick()
        waitFor("Mudas")
        click("Teto", "Jardim")
        fill("Teto mensal", "300")
        click("Salvar")
        waitFor("Teto R$ 300,00", substring = true)
        // The first Ocultar beside Jardim hides that category.
        compose.onAllNodes(hasText("Ocultar") and hasAnySibling(hasText("Jardim")))[0].performClick()
        waitFor("Jardim (oculta)")

        click("Menu")
        click("Novo lançamento")
        node("Categoria:", substring = true).performClick()
        compose.onNode(hasText("Moradia") and hasAnyAncestor(isPopup())).assertExists()
        // A hidden category is left out of the form's category menu, while others such as Moradia
        // stay.
        compose.onNode(hasText("Jardim") and hasAnyAncestor(isPopup())).assertDoesNotExist()
    }

    @Test
    fun summaryPage() {
        val vm = startApp()
        // A 300 purchase split into three monthly parts of 100 each on Itaú.
        vm.addCompleteTransaction("TV", 300.0, TransactionType.EXPENSE, false, LaunchMode.PARCELADO, 3, RecurrenceFrequency.MENSAL,
            false, System.currentTimeMillis(), 1, "Alimentação", "Mercado", account("Itaú"), false)
        vm.awaitBanner("TV")
        tab("Resumo")
        // Only the part due this month counts in the month's expenses: 100.
        waitFor("Despesas R$ 100,00")
        scrollTo("Gasto: R$ 300,00 em 3 lançamentos • ticket médio R$ 100,00")
        scrollTo("0/3 pagas")
        node("Restante: R$ 300,00").assertExists()
        click("Quitar")
        fill("Valor final (com desconto)", "240")
        click("Confirmar")
        // Settling for 240 marks all three parts paid and sets each to 240 / 3 = 80.
        waitUntil { rows().all { it.isPaid && it.amount == 80.0 } }
        waitFor("Quitado")
    }

    @Test
    fun assistantPage() {
        startApp()
        // Inserted after start, unpaid, so the assistant has one pending bill to list.
        db { insertTransaction(TransactionEntity(accountId = 2, categoryId = 1, institution = Institution.ITAU, description = "Conta de Luz",
            merchant = "ENEL", amount = 80.0, type = TransactionType.EXPENSE, paymentMethod = PaymentMethod.PIX, isPaid = false)) }
        tab("Assistente")
        fill("Pergunta", "Quais são minhas contas mensais pendentes?")
        click("Enviar")
        waitFor("Você: Quais são minhas contas mensais pendentes?")
        waitFor("**Conta de Luz**: R$ 80,00", substring = true)
        // The question field is empty after sending.
        node("Pergunta").assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
    }

    @Test
    fun settingsPage() {
        val vm = startApp()
        tab("Ajustes")
        node("Acesso às notificações: inativo").assertExists()
        fill("Chave da API Gemini", "k1")
        click("Salvar chave")
        waitUntil { vm.geminiApiKey.value == "k1" }
        click("Nubank")
        // The Nubank button adds a row whose merchant contains OUTBACK, which is the only row left
        // after the undo below.
        waitUntil { rows().any { it.merchant.contains("OUTBACK") } }

        click("Importar extrato (OFX/CSV)")
        answerPicker(File(context.filesDir, "extrato.ofx").apply { writeText(BANK_OFX) })
        vm.awaitBanner("OFX (Nubank): 3 novos importados")
        click("Desfazer última importação")
        // Undoing the import removes its 3 rows and leaves the one from before.
        waitUntil { rows().size == 1 }

        val backup = File(context.filesDir, "b.json")
        click("Exportar backup")
        // The export picker suggests despesas-backup.json as the file name.
        assertEquals("despesas-backup.json", answerPicker(backup).getStringExtra(Intent.EXTRA_TITLE))
        vm.awaitBanner("Backup exportado")
        click("Zerar tudo")
        click("Confirmar")
        waitUntil { rows().isEmpty() }
        click("Restaurar backup")
        answerPicker(backup)
        // Restoring the backup written before the wipe brings back its single row.
        waitUntil { rows().size == 1 }
    }
}
