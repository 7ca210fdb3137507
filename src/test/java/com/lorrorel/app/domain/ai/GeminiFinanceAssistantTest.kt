/*
 * Feeds askFinancialQuestion a fixed set of data: one card account, two categories and four
 * transactions, with " " as the key, so the answers come from the local engine. It compares the
 * complete formatted replies to four differently worded questions. The wording and case vary
 * ("RELATÓRIO", "Lembretes"), so the kind of answer is picked from the question text.
 */
package com.lorrorel.app.domain.ai

import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The local engine's answers (no key): pending bills, report by type and subtype, limits, summary. */
class GeminiFinanceAssistantTest {
    /**
     * Every helper transaction is on account 1, paid by PIX, and uses the description as the
     * merchant.
     */
    private fun tx(desc: String, amount: Double, type: String, sub: String, paid: Boolean, cat: Long = 1, kind: TransactionType = TransactionType.EXPENSE) =
        TransactionEntity(accountId = 1, categoryId = cat, institution = Institution.ITAU, description = desc, merchant = desc, amount = amount,
            type = kind, paymentMethod = PaymentMethod.PIX, expenseType = type, expenseSubtype = sub, isPaid = paid)

    @Test
    fun localAnswers() = runBlocking {
        val accounts = listOf(AccountEntity(institution = Institution.NUBANK, name = "Nu", type = AccountType.CREDIT_CARD, currentInvoice = 70.0))
        val cats = listOf(CategoryEntity(id = 1, name = "Moradia", iconName = "x", colorHex = 0, monthlyLimit = 400.0),
            CategoryEntity(id = 2, name = "Lazer", iconName = "x", colorHex = 0))
        // Luz is the only unpaid expense. Salário is also unpaid, but it is income.
        val txs = listOf(
            tx("Luz", 80.0, "Moradia", "Energia", false).copy(installmentCurrent = 2, installmentTotal = 5, isVariableAmount = true),
            tx("Aluguel", 70.0, "Moradia", "Aluguel", true),
            tx("Cinema", 100.0, "Lazer", "Cinema", true, cat = 2),
            tx("Salário", 900.0, "Renda", "Salário", false, kind = TransactionType.INCOME)
        )
        suspend fun ask(q: String, t: List<TransactionEntity> = txs) = GeminiFinanceAssistant.askFinancialQuestion(q, " ", accounts, cats, t)

        // Only the unpaid expense is listed: its installment shows as "(2/5)" and its
        // variable-amount flag as "[Valor Variável]". The unpaid income is left out.
        assertEquals("**Suas Contas Mensais e Lembretes Pendentes (1):**\nTotal previsto a pagar: **R$ 80,00**\n\n" +
            "• **Luz (2/5)**: R$ 80,00 [Valor Variável] (Moradia > Energia)", ask("Quais contas vencem?"))
        // Dropping Luz leaves no unpaid expense, so the engine gives its fixed reply for no
        // pending bills.
        assertEquals("Você não tem nenhuma conta mensal pendente no momento.", ask("Lembretes", txs.drop(1)))
        // The report sums paid and unpaid expenses by type, so Moradia is 80 + 70 = 150. Income is
        // excluded.
        assertEquals("**Relatório por Tipo e Subtipo:**\n• **Moradia**: R$ 150,00 (Energia: R$ 80,00, Aluguel: R$ 70,00)\n" +
            "• **Lazer**: R$ 100,00 (Cinema: R$ 100,00)", ask("RELATÓRIO por tipo"))
        // Only categories with a monthly limit appear. 150 / 400 is 37.5%, which prints as 37%, so
        // the percentage is cut off rather than rounded.
        assertEquals("**Status dos seus Tetos de Gastos:**\n• **Moradia**: R$ 150,00 / R$ 400,00 (37%)", ask("Meus limites?"))
        // Paid expenses are 70 + 100 = 170. The pending count and sum come from Luz, and the card
        // total comes from the account's currentInvoice.
        assertEquals("**Resumo Atual das suas Finanças:**\n• **Despesas Pagas:** R$ 170,00\n• **Contas Mensais Pendentes:** 1 (R$ 80,00)\n" +
            "• **Faturas de Cartão:** R$ 70,00\n\n*Pergunte sobre \"minhas contas pendentes\", \"relatório por tipo e subtipo\" ou \"meus limites de gastos\".*",
            ask("Como estou?"))
    }
}
