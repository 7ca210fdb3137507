/*
 * Runs parseNotification end to end, using the default taxonomy as the category list, and calls
 * extractInstallmentInfo, inferTypeAndSubtype and inferCategoryIdFromType directly. It covers
 * Brazilian amount formats, texts that give null, and income, transfer and expense direction. It
 * also covers the payment method chosen from wording or from a Caju balance, installments,
 * merchant extraction, the dedup hash, and the fallbacks in category lookup. The package name
 * chooses the institution, and an unrecognised package gives null.
 */
package com.lorrorel.app.domain.parser

import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.ExpenseTaxonomy
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod.*
import com.lorrorel.app.data.model.TransactionType.*
import com.lorrorel.app.domain.parser.BankNotificationParser.InstallmentInfo
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How a bank app's notification becomes a transaction. */
class BankNotificationParserTest {
    /**
     * Category ids follow the order of the specs, starting at 1.
     */
    private val cats = ExpenseTaxonomy.defaultCategorySpecs.mapIndexed { i, s -> CategoryEntity(i + 1L, s.name, s.iconName, s.colorHex) }
    private fun parse(text: String, pkg: String = "com.nu.production") =
        BankNotificationParser.parseNotification(pkg, "", text, cats)

    @Test
    fun amountsAndDroppedTexts() {
        // "1.234,56" uses a dot for thousands and a comma for decimals. "1234,5" has no thousands
        // separator and one decimal digit, and "APROVADA" also matches in lower case.
        assertEquals(1234.56, parse("Compra de R$ 1.234,56 APROVADA em LOJA X")!!.amount, 1e-9)
        assertEquals(1234.5, parse("Compra de R$ 1234,5 aprovada em LOJA X")!!.amount, 1e-9)
        // Each of these is dropped: a zero amount, a declined purchase, an unauthorised one, a
        // cancelled one, a bill reminder, and a text with no amount.
        listOf(
            "Compra de R$ 0,00 em LOJA X", "Compra recusada de R$ 10,00 em LOJA X", "Compra de R$ 10,00 não autorizada",
            "Compra de R$ 10,00 em LOJA X cancelada", "Sua fatura vence amanhã: R$ 300,00", "Compra aprovada em LOJA X"
        ).forEach { assertNull(it, parse(it)) }
        // A valid purchase text from an unrecognised package still gives null.
        assertNull(parse("Compra de R$ 10,00 em LOJA X", "com.example.app"))
    }

    @Test
    fun incomeTransferAndPaymentMethods() {
        // A received Pix becomes INCOME under Renda / Pix Recebido. The merchant is taken from "de
        // FULANO", and there is no counterpart bank.
        val inc = parse("Você recebeu um Pix de R$ 100,00 de FULANO")!!
        assertEquals(listOf(INCOME, PIX, "Renda", "Pix Recebido", "FULANO", null), listOf(inc.type, inc.paymentMethod, inc.expenseType, inc.expenseSubtype, inc.merchant, inc.counterpartInstitution))
        // An incoming transfer from a recognised bank becomes a TRANSFER. Its description names
        // the sender's institution first, then the institution of the app that posted the notice.
        val tr = parse("Você recebeu uma transferência de R$ 50,00 do Itaú")!!
        assertEquals(listOf(TRANSFER, Institution.ITAU, "Transferência: Itaú / Itaúcard -> Nubank", "Serviços Financeiros e Bancários"), listOf(tr.type, tr.counterpartInstitution, tr.description, tr.expenseType))
        // Sending money to that same bank is recorded as an EXPENSE.
        assertEquals(EXPENSE, parse("Você enviou R$ 50,00 para o Itaú")!!.type)
        // For the Caju package, the balance named in the text chooses the benefit method, and a
        // bare "saldo" maps to BENEFIT_LIVRE. The food balance files the payment under Alimentação
        // / Supermercado, with a "Caju Alimentação - " prefix on the description.
        val caju = listOf("saldo de Alimentação", "Pix no saldo Refeição", "saldo de Mobilidade", "saldo").map {
            parse("Você pagou R$ 8,00 em LOJA usando o $it.", "com.caju")!!
        }
        assertEquals(listOf(BENEFIT_ALIMENTACAO, BENEFIT_REFEICAO, BENEFIT_MOBILIDADE, BENEFIT_LIVRE), caju.map { it.paymentMethod })
        assertEquals("Alimentação" to "Supermercado", caju[0].expenseType to caju[0].expenseSubtype)
        assertEquals("Caju Alimentação - LOJA", caju[0].description)
        // "Pix no débito" gives PIX even though it says débito. A bare "Compra" with no method
        // words gives CREDIT.
        assertEquals(listOf(PIX, DEBIT, BOLETO, CREDIT), listOf("Pix no débito de R$ 10,00", "Compra no débito de R$ 10,00", "Boleto de R$ 10,00 pago", "Compra de R$ 10,00").map { parse(it)!!.paymentMethod })
    }

    @Test
    fun installments() {
        val info = BankNotificationParser::extractInstallmentInfo
        // The count and the part value come from "3x de R$ 10,00", and the total is the amount
        // passed in. "4 vezes" with no part value splits the total, so 100 / 4 = 25. A single part
        // ("1x") and "1500,00" without a thousands dot are both accepted.
        assertEquals(InstallmentInfo(3, 10.0, 30.0), info("em 3x de R$ 10,00", 30.0))
        assertEquals(InstallmentInfo(4, 25.0, 100.0), info("R$ 100,00 em 4 vezes", 100.0))
        assertEquals(InstallmentInfo(1, 10.0, 10.0), info("em 1x de R$ 10,00", 10.0))
        assertEquals(InstallmentInfo(2, 1500.0, 3000.0), info("em 2x de R$ 1500,00", 3000.0))
        // In a full parse, the amount stays the total of 30.0, and the merchant stops before " em
        // 3x".
        val p = parse("Compra de R$ 30,00 APROVADA em LOJA TESTE em 3x de R$ 10,00")!!
        assertEquals(listOf(30.0, 3, 10.0, "LOJA TESTE"), listOf(p.amount, p.installmentTotal, p.installmentAmount, p.merchant))
        // A debit purchase ignores the "3x" and is stored as a single installment.
        assertEquals(1, parse("Compra no débito de R$ 30,00 em LOJA em 3x")!!.installmentTotal)
    }

    @Test
    fun merchantCategoryAndHash() {
        // The timestamp is fixed because the hash ends in the purchase date as yyyyMMdd.
        val ts = Calendar.getInstance().apply { set(2025, Calendar.MARCH, 5, 12, 0) }.timeInMillis
        val p = BankNotificationParser.parseNotification(
            "com.nu.production", "Compra no crédito aprovada",
            "Compra de R$ 84,90 APROVADA em OUTBACK STEAKHOUSE no cartão com final 4821.", cats, ts
        )!!
        // The hash is made of the institution, then the merchant in capitals with spaces removed
        // and cut to 8 characters ("OUTBACKSTEAKHOUSE" becomes "OUTBACKS"), then the amount with
        // two decimals, then the date.
        assertEquals(
            listOf(Institution.NUBANK, 84.9, "OUTBACK STEAKHOUSE", "Alimentação", "Restaurante", 1L, "NUBANK_OUTBACKS_84.90_20250305", "Nubank (Crédito) - OUTBACK STEAKHOUSE"),
            listOf(p.institution, p.amount, p.merchant, p.expenseType, p.expenseSubtype, p.suggestedCategoryId, p.dedupHash, p.description)
        )
        // After "no estabelecimento", the merchant ends before " em 05/03".
        assertEquals("PADARIA X", parse("Compra no estabelecimento PADARIA X em 05/03 de R$ 10,00")!!.merchant)
        // With no merchant in the text, the institution's name in capitals is used.
        assertEquals("NUBANK", parse("Compra de R$ 10,00 aprovada")!!.merchant)
        // The walletnfcrel package is accepted, but it maps to Institution.OTHER.
        assertEquals(Institution.OTHER, parse("SUBWAY R$ 25,00", "com.google.android.apps.walletnfcrel")!!.institution)
    }

    @Test
    fun typeAndSubtypeGroups() {
        fun f(m: String, pm: com.lorrorel.app.data.model.PaymentMethod = DEBIT, t: com.lorrorel.app.data.model.TransactionType = EXPENSE) =
            BankNotificationParser.inferTypeAndSubtype(m, "", t, pm).toList()
        // INCOME decides the type before the merchant does, so UBER is not read as transport.
        assertEquals(listOf("Renda", "Pix Recebido"), f("UBER", PIX, INCOME))
        // A benefit payment method decides the type whatever the merchant is.
        assertEquals(listOf("Transporte", "Uber / 99 / Táxi"), f("LOJA", BENEFIT_MOBILIDADE))
        assertEquals(listOf("Alimentação", "Restaurante"), f("LOJA", BENEFIT_REFEICAO))
        // The invoice-payment wording beats SUPERMERCADO, and IOF beats UBER, so the keyword
        // checks run in a fixed order.
        assertEquals(listOf("Pagamentos", "Fatura de Cartão"), f("PAGAMENTO DE FATURA SUPERMERCADO"))
        assertEquals(listOf("Serviços Financeiros e Bancários", "Juros & Encargos"), f("IOF UBER"))
        assertEquals(listOf("Transporte", "Combustível"), f("POSTO IPIRANGA"))
        assertEquals(listOf("Saúde e Bem-Estar", "Farmácia & Medicamentos"), f("DROGASIL"))
        assertEquals(listOf("Compras e Lazer", "Compras Online (Shopee, ML, Amazon)"), f("MERCADO LIVRE"))
        // A merchant that matches nothing falls back to Compras e Lazer / Outros.
        assertEquals(listOf("Compras e Lazer", "Outros"), f("ZZZ"))
        // The merchant PADARIA X decides the result even though the text names Mercado Pago.
        assertEquals("Alimentação" to "Padaria & Cafeteria", BankNotificationParser.inferTypeAndSubtype("PADARIA X", "Você pagou com Mercado Pago", EXPENSE, PIX))
    }

    @Test
    fun categoryIdLookupOrder() {
        // The ids are Outros 5, Receitas 6, Moradia 7 and Minha Alimentação 8.
        val list = listOf("Outros", "Receitas", "Moradia", "Minha Alimentação").mapIndexed { i, n -> CategoryEntity(i + 5L, n, "", 0L) }
        val id = { t: String -> BankNotificationParser.inferCategoryIdFromType(t, list) }
        // "Moradia & Contas" maps to Moradia (7), and "Receitas" matches its own name (6).
        // "Alimentação" is found inside "Minha Alimentação" (8), and "Xyz" falls back to Outros
        // (5).
        assertEquals(listOf(7L, 6L, 8L, 5L), listOf("Moradia & Contas", "Receitas", "Alimentação", "Xyz").map(id))
        // With no categories at all, the result is 1.
        assertEquals(1L, BankNotificationParser.inferCategoryIdFromType("Moradia", emptyList()))
    }
}
