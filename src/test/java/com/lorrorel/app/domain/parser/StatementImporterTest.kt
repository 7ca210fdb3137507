/*
 * Feeds StatementImporter.parseContent small made-up statements: a bank OFX in line-per-tag form,
 * a bank CSV, a card OFX with closing tags, a card CSV and a file that is not a statement. For
 * each it checks the format, the institution, whether it is a card statement, the ledger balance,
 * the per-row hashes, types, amounts, methods, merchants and descriptions, the target account, and
 * duplicate skipping. The account is chosen by institution and statement kind: Nubank checking is
 * 10, Nubank card is 11 and Itaú is 7. The date parser and the memo cleaner are also tested
 * directly.
 */
package com.lorrorel.app.domain.parser

import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * An entry in SGML-style OFX, with one tag per line and no closing tags.
 */
fun stmt(date: String, amount: String, id: String, memo: String) =
    "<STMTTRN>\n<DTPOSTED>$date\n<TRNAMT>$amount\n<FITID>$id\n<MEMO>$memo\n</STMTTRN>\n"

/**
 * An outgoing Pix memo. The payee's name sits between the first and second " - ".
 */
const val PIX_OUT = "Transferência enviada pelo Pix - FULANO DE TAL - •••.000.000-•• - BCO BRADESCO S.A. (0237) Agência: 0001 Conta: 0000000-0"

/**
 * Both ORG and BANKID are present, and LEDGERBAL supplies the balance and its date.
 */
val BANK_OFX = "<OFX>\n<FI>\n<ORG>NU PAGAMENTOS S.A.\n</FI>\n<BANKACCTFROM>\n<BANKID>0260\n</BANKACCTFROM>\n" +
    stmt("20261105000000[-3:BRT]", "1500.00", "6a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", "Transferência recebida pelo Pix - EMPRESA EXEMPLO LTDA - BCO DO BRASIL S.A.") +
    stmt("20261110000000[-3:BRT]", "-5.00", "6af2f07a-8e62-4e38-ad22-aadf150a8100", PIX_OUT) +
    stmt("20261112000000[-3:BRT]", "-23.90", "6b0c1d2e-3f4a-4b5c-9d6e-7f8a9b0c1d2e", "Compra no débito - PADARIA X") +
    "<LEDGERBAL>\n<BALAMT>1471.10\n<DTASOF>20261120000000[-3:BRT]\n</LEDGERBAL>\n</OFX>\n"

/**
 * Each hash is institution, type, FITID with hyphens removed, absolute amount with two decimals,
 * and posting date as yyyyMMdd.
 */
val BANK_OFX_HASHES = listOf(
    "NUBANK_INCOME_6a1b2c3d4e5f4a6b8c7d9e0f1a2b3c4d_1500.00_20261105",
    "NUBANK_EXPENSE_6af2f07a8e624e38ad22aadf150a8100_5.00_20261110",
    "NUBANK_EXPENSE_6b0c1d2e3f4a4b5c9d6e7f8a9b0c1d2e_23.90_20261112"
)

/**
 * The bank CSV has Portuguese headers and dd/MM/yyyy dates, and a negative Valor is money going
 * out.
 */
val BANK_CSV = "Data,Valor,Identificador,Descrição\n10/11/2026,-5.00,6b03aa90-1c2d-4e3f-8a9b-0c1d2e3f4a5b,$PIX_OUT\n" +
    "14/11/2026,250.00,6b0f1e2d-3c4b-4a59-8687-a9b8c7d6e5f4,Transferência recebida pelo Pix - BELTRANO DE TAL - PICPAY\n"

/**
 * Entries are wrapped in OFX's credit-card statement elements.
 */
fun cardOfx(vararg entries: String) =
    "<OFX><CREDITCARDMSGSRSV1><CCSTMTRS><BANKTRANLIST>\n${entries.joinToString("")}</BANKTRANLIST></CCSTMTRS></CREDITCARDMSGSRSV1></OFX>"

/**
 * The same entry fields, but written with closing tags on one line.
 */
fun xmlStmt(date: String, amount: String, id: String, memo: String) =
    "<STMTTRN><DTPOSTED>$date</DTPOSTED><TRNAMT>$amount</TRNAMT><FITID>$id</FITID><MEMO>$memo</MEMO></STMTTRN>\n"

/** StatementImporter's formats, institutions, hashes, balances, dates and memos. */
class StatementImporterTest {
    private val accounts = listOf(
        AccountEntity(id = 7, institution = Institution.ITAU, name = "Itaú", type = AccountType.CHECKING),
        AccountEntity(id = 10, institution = Institution.NUBANK, name = "Nu", type = AccountType.CHECKING),
        AccountEntity(id = 11, institution = Institution.NUBANK, name = "Nu Cartão", type = AccountType.CREDIT_CARD)
    )
    /**
     * The only category is Renda, with id 3, which income rows are expected to receive.
     */
    private val cats = listOf(CategoryEntity(id = 3, name = "Renda", iconName = "x", colorHex = 0))

    private fun parse(text: String, default: Institution = Institution.OTHER, hashes: Set<String> = emptySet()) =
        StatementImporter.parseContent(text, default, accounts, cats, hashes)

    /**
     * clear() zeroes every field, including the milliseconds, so the result matches whole-second
     * parses exactly.
     */
    private fun at(tz: TimeZone, d: Int, h: Int = 0, m: Int = 0, s: Int = 0) =
        Calendar.getInstance(tz).apply { clear(); set(2026, Calendar.NOVEMBER, d, h, m, s) }.timeInMillis

    private val utc = TimeZone.getTimeZone("UTC")

    @Test
    fun ofxBankAndCard() {
        val bank = parse(BANK_OFX)
        assertEquals("OFX", bank.format)
        assertEquals(Institution.NUBANK, bank.detectedInstitution)
        assertEquals(false, bank.isCreditCardStatement)
        // 1500.00 − 5.00 − 23.90 = 1471.10. DTASOF is midnight at UTC−3, which is 03:00 UTC on the
        // 20th.
        assertEquals(1471.10, bank.statementBalance!!, 0.001)
        assertEquals(at(utc, 20, 3), bank.statementBalanceDateMillis)
        val txs = bank.importedTransactions
        assertEquals(BANK_OFX_HASHES, txs.map { it.dedupHash })
        assertEquals(listOf(TransactionType.INCOME, TransactionType.EXPENSE, TransactionType.EXPENSE), txs.map { it.type })
        assertEquals(listOf(1500.0, 5.0, 23.9), txs.map { it.amount })
        assertEquals(listOf(PaymentMethod.PIX, PaymentMethod.PIX, PaymentMethod.DEBIT), txs.map { it.paymentMethod })
        assertEquals(listOf("EMPRESA EXEMPLO LTDA", "FULANO DE TAL", "PADARIA X"), txs.map { it.merchant })
        // OFX descriptions get the "[Extrato] " prefix, while CSV ones get "[CSV] ".
        assertEquals("[Extrato] Compra no débito - PADARIA X", txs[2].description)
        // Posting dates use the same zone conversion: midnight at −3 is 03:00 UTC.
        assertEquals(at(utc, 10, 3), txs[1].timestamp)
        assertTrue(txs.all { it.accountId == 10L && it.isPaid && it.source == TransactionSource.OFX_IMPORT })
        assertEquals(3L, txs[0].categoryId)

        // With the first two hashes already known, only the third row is imported and the skip
        // count is 2.
        val again = parse(BANK_OFX, hashes = BANK_OFX_HASHES.take(2).toSet())
        assertEquals(2, again.skippedDuplicates)
        assertEquals(BANK_OFX_HASHES.drop(2), again.importedTransactions.map { it.dedupHash })

        // BANKID 0341 changes the institution to Itaú, so the rows go to Itaú's account 7.
        val itau = parse(BANK_OFX.replace("<BANKID>0260", "<BANKID>0341"))
        assertEquals(Institution.ITAU, itau.detectedInstitution)
        assertTrue(itau.importedTransactions.all { it.accountId == 7L })
        val noIds = BANK_OFX.replace("<BANKID>0260\n", "")
        // With no BANKID, the ORG text "Banco Santander" wins over the PICPAY default. With no ORG
        // either, the default is used.
        assertEquals(Institution.SANTANDER, parse(noIds.replace("NU PAGAMENTOS", "Banco Santander"), Institution.PICPAY).detectedInstitution)
        assertEquals(Institution.PICPAY, parse(noIds.replace("<ORG>NU PAGAMENTOS S.A.\n", ""), Institution.PICPAY).detectedInstitution)

        // In the card file, a negative amount is an unpaid purchase and a positive one is a
        // payment received and marked paid. NAME is used when MEMO is missing, and FITID "card-1"
        // becomes "card1" in the hash.
        val card = parse(cardOfx(xmlStmt("20261108", "-42.50", "card-1", "Supermercado Bom Preço"),
            "<STMTTRN><DTPOSTED>20261103</DTPOSTED><TRNAMT>300.00</TRNAMT><FITID>card-2</FITID><NAME>Pagamento recebido</NAME></STMTTRN>"), Institution.NUBANK)
        assertTrue(card.isCreditCardStatement)
        // A file without LEDGERBAL gives no balance.
        assertNull(card.statementBalance)
        val (buy, pay) = card.importedTransactions
        assertEquals("NUBANK_EXPENSE_card1_42.50_20261108", buy.dedupHash)
        assertEquals(listOf(TransactionType.EXPENSE, TransactionType.INCOME), listOf(buy.type, pay.type))
        assertEquals(listOf(false, true), listOf(buy.isPaid, pay.isPaid))
        assertEquals("[Extrato] Pagamento recebido", pay.description)
        assertTrue(card.importedTransactions.all { it.accountId == 11L && it.paymentMethod == PaymentMethod.CREDIT })
    }

    @Test
    fun csvAndUnknown() {
        // The SANTANDER default gives way to NUBANK, which is detected from the file's contents.
        val bank = parse(BANK_CSV, Institution.SANTANDER)
        assertEquals("CSV", bank.format)
        assertEquals(Institution.NUBANK, bank.detectedInstitution)
        assertEquals(false, bank.isCreditCardStatement)
        assertEquals(listOf("NUBANK_EXPENSE_6b03aa901c2d4e3f8a9b0c1d2e3f4a5b_5.00_20261110",
            "NUBANK_INCOME_6b0f1e2d3c4b4a598687a9b8c7d6e5f4_250.00_20261114"), bank.importedTransactions.map { it.dedupHash })
        val pix = bank.importedTransactions[0]
        // CSV dates are read as local midnight, unlike OFX dates, which carry their own offset.
        assertEquals(at(TimeZone.getDefault(), 10), pix.timestamp)
        assertEquals("[CSV] $PIX_OUT", pix.description)
        assertEquals("FULANO DE TAL", pix.merchant)
        assertTrue(bank.importedTransactions.all { it.accountId == 10L && it.paymentMethod == PaymentMethod.PIX && it.source == TransactionSource.CSV_IMPORT })

        // The card CSV has English headers and ISO dates, and its signs are the reverse of the
        // bank CSV's: positive is a purchase and negative is a payment. With no id column, the
        // hash uses the title, so "Padaria X" becomes "PADARIAX".
        val card = parse("date,title,amount\n2026-11-05,Padaria X,12.50\n2026-11-10,Pagamento recebido,-100.00\n")
        assertTrue(card.isCreditCardStatement)
        val (buy, pay) = card.importedTransactions
        assertEquals("NUBANK_EXPENSE_PADARIAX_12.50_20261105", buy.dedupHash)
        assertEquals(listOf(TransactionType.EXPENSE, TransactionType.INCOME), listOf(buy.type, pay.type))
        assertEquals(listOf(false, true), listOf(buy.isPaid, pay.isPaid))
        assertTrue(card.importedTransactions.all { it.accountId == 11L && it.paymentMethod == PaymentMethod.CREDIT })

        // Text that matches no format gives "Desconhecido", keeps the default institution and
        // yields no rows.
        val garbage = parse("Olá, isto não é um extrato.\nlinha 2; 3; 4\n", Institution.ITAU)
        assertEquals("Desconhecido", garbage.format)
        assertEquals(Institution.ITAU, garbage.detectedInstitution)
        assertTrue(garbage.importedTransactions.isEmpty())
    }

    @Test
    fun ofxDatesAndMemos() {
        val local = TimeZone.getDefault()
        // A date with no offset is read in the local zone. With [-3:BRT], 12:00 becomes 15:00 UTC,
        // fractional seconds are ignored, and +0 keeps the hour unchanged in UTC.
        assertEquals(at(local, 10), StatementImporter.parseOfxDateToMillis("20261110"))
        assertEquals(at(local, 10, 14, 30, 15), StatementImporter.parseOfxDateToMillis("20261110143015"))
        assertEquals(at(utc, 10, 15), StatementImporter.parseOfxDateToMillis("20261110120000[-3:BRT]"))
        assertEquals(at(utc, 10, 18), StatementImporter.parseOfxDateToMillis("20261110150000.000[-3:BRT]"))
        assertEquals(at(utc, 10, 12), StatementImporter.parseOfxDateToMillis("20261110120000[+0:GMT]"))

        // A Pix memo gives the name after the first dash. "Compra no débito - X" gives X, and any
        // other memo is only trimmed.
        assertEquals("FULANO DE TAL", StatementImporter.cleanMemoToMerchant(PIX_OUT))
        assertEquals("PADARIA X", StatementImporter.cleanMemoToMerchant("Compra no débito - PADARIA X"))
        assertEquals("Netflix.com", StatementImporter.cleanMemoToMerchant("  Netflix.com  "))
    }
}
