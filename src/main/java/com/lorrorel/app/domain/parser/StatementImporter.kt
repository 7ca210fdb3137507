package com.lorrorel.app.domain.parser

import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Importação de extratos OFX (conta ou cartão) e CSV (exportações do Nubank).
 */
object StatementImporter {

    private val ptBrLocale = Locale.forLanguageTag("pt-BR")

    /** One statement line before it becomes a TransactionEntity; amount keeps the file's sign. */
    private data class RawEntry(val dateStr: String, val amount: Double, val identifier: String, val memo: String)

    /** Brazilian bank codes (COMPE) as written in <BANKID> or <FID>, compared as numbers. */
    private val bankCodes = mapOf(
        260 to Institution.NUBANK,
        341 to Institution.ITAU,
        33 to Institution.SANTANDER,
        323 to Institution.MERCADO_PAGO,
        380 to Institution.PICPAY
    )

    /** Checked in order against the unaccented, lowercased <ORG> text. */
    private val orgNames = listOf(
        "nu pagamentos" to Institution.NUBANK,
        "nubank" to Institution.NUBANK,
        "itau" to Institution.ITAU,
        "santander" to Institution.SANTANDER,
        "mercado pago" to Institution.MERCADO_PAGO,
        "mercadopago" to Institution.MERCADO_PAGO,
        "picpay" to Institution.PICPAY,
        "caju" to Institution.CAJU
    )

    fun parseContent(
        rawContent: String,
        defaultInstitution: Institution,
        existingAccounts: List<AccountEntity>,
        existingCategories: List<CategoryEntity>,
        existingHashes: Set<String>
    ): ImportResult {
        val content = rawContent.removePrefix("\uFEFF")
        val lines = content.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val header = lines.firstOrNull()?.lowercase() ?: ""
        val isOfx = content.contains("<STMTTRN>", ignoreCase = true) || content.contains("<OFX>", ignoreCase = true)
        val isBankCsv = !isOfx && header.startsWith("data,") && header.contains("valor") && header.contains("identificador")
        val isCardCsv = !isOfx && header.startsWith("date,") && header.contains("title") && header.contains("amount")
        if (!isOfx && !isBankCsv && !isCardCsv) {
            return ImportResult(emptyList(), 0, defaultInstitution, "Desconhecido")
        }

        val isCreditCard: Boolean
        val institution: Institution
        val entries: List<RawEntry>
        var balance: Double? = null
        var balanceDate: Long? = null
        if (isOfx) {
            isCreditCard = content.contains("<CREDITCARDMSGSRSV1>", ignoreCase = true) ||
                content.contains("<CCSTMTRS>", ignoreCase = true)
            // Bank code first, then the FI's own id, then its organisation name.
            institution = listOf("BANKID", "FID").firstNotNullOfOrNull { tag ->
                ofxTag(content, tag)?.toIntOrNull()?.let { bankCodes[it] }
            } ?: ofxTag(content, "ORG")?.let { org ->
                val plain = unaccent(org.lowercase())
                orgNames.firstOrNull { plain.contains(it.first) }?.second
            } ?: defaultInstitution
            // Entries with no date or amount are skipped. OFX signs follow the account: a negative
            // TRNAMT is money out, on a card statement too.
            entries = Regex("<STMTTRN>(.*?)</STMTTRN>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
                .findAll(content).mapNotNull { m ->
                    val block = m.groupValues[1]
                    val amount = ofxTag(block, "TRNAMT")?.let { parseAmount(it) } ?: return@mapNotNull null
                    val date = ofxTag(block, "DTPOSTED")?.takeIf { it.length >= 8 } ?: return@mapNotNull null
                    val memo = ofxTag(block, "MEMO")?.takeIf { it.isNotBlank() } ?: ofxTag(block, "NAME") ?: ""
                    RawEntry(date, amount, ofxTag(block, "FITID") ?: "", memo)
                }.toList()
            // BALAMT is the first child of LEDGERBAL, so the first one after the tag is its own.
            val ledger = content.substringAfter("<LEDGERBAL>", "")
            balance = ofxTag(ledger, "BALAMT")?.let { parseAmount(it) }
            balanceDate = ofxTag(ledger, "DTASOF")?.takeIf { balance != null && it.length >= 8 }?.let { parseOfxDateToMillis(it) }
        } else {
            // Both CSV shapes are Nubank exports: the account one (Data,Valor,Identificador,Descrição)
            // and the card one (date,title,amount), whose purchases are positive.
            isCreditCard = isCardCsv
            institution = Institution.NUBANK
            entries = lines.drop(1).mapNotNull { line ->
                val cols = splitCsv(line)
                if (isBankCsv) {
                    if (cols.size < 4) return@mapNotNull null
                    val d = cols[0].split("/")
                    if (d.size != 3) return@mapNotNull null
                    val amount = parseAmount(cols[1]) ?: return@mapNotNull null
                    RawEntry(d[2] + d[1].padStart(2, '0') + d[0].padStart(2, '0'), amount, cols[2], cols.drop(3).joinToString(","))
                } else {
                    if (cols.size < 3) return@mapNotNull null
                    val amount = parseAmount(cols.last()) ?: return@mapNotNull null
                    val title = cols.subList(1, cols.size - 1).joinToString(",")
                    // The card CSV has no id: the title's letters and digits stand in for one,
                    // short enough that the 28-character id match in importStatementText never
                    // applies.
                    val id = title.uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "").take(16)
                    RawEntry(cols[0].replace("-", ""), -amount, id, title)
                }
            }
        }

        val institutionAccounts = existingAccounts.filter { it.institution == institution }
        val accountId = (institutionAccounts.firstOrNull { (it.type == AccountType.CREDIT_CARD) == isCreditCard }
            ?: institutionAccounts.firstOrNull() ?: existingAccounts.firstOrNull())?.id ?: 1L
        val source = if (isOfx) TransactionSource.OFX_IMPORT else TransactionSource.CSV_IMPORT
        val prefix = if (isOfx) "[Extrato] " else "[CSV] "
        var skipped = 0
        val transactions = mutableListOf<TransactionEntity>()
        for (entry in entries) {
            if (entry.amount == 0.0 || entry.dateStr.take(8).any { !it.isDigit() }) continue
            val type = if (entry.amount < 0) TransactionType.EXPENSE else TransactionType.INCOME
            val amount = Math.abs(entry.amount)
            val paymentMethod = when {
                isCreditCard -> PaymentMethod.CREDIT
                entry.memo.contains("pix", ignoreCase = true) -> PaymentMethod.PIX
                else -> PaymentMethod.DEBIT
            }
            // Only letters and digits are kept, so underscores cannot add segments and a UUID
            // with hyphens becomes the plain hex id that fixImportedTransactionDates looks for.
            val identifier = entry.identifier.filter { it.isLetterOrDigit() }
            val dateKey = entry.dateStr.take(8)
            val hash = "${institution.name}_${type.name}_${identifier}_${String.format(Locale.US, "%.2f", amount)}_$dateKey"
            if (hash in existingHashes) {
                skipped++
                continue
            }
            val merchant = cleanMemoToMerchant(entry.memo).uppercase(ptBrLocale)
            val (expenseType, expenseSubtype) = BankNotificationParser.inferTypeAndSubtype(merchant, entry.memo, type, paymentMethod)
            val millis = parseOfxDateToMillis(entry.dateStr)
            transactions += TransactionEntity(
                accountId = accountId,
                categoryId = BankNotificationParser.inferCategoryIdFromType(expenseType, existingCategories),
                institution = institution,
                description = prefix + entry.memo.trim(),
                merchant = merchant,
                amount = amount,
                type = type,
                paymentMethod = paymentMethod,
                expenseType = expenseType,
                expenseSubtype = expenseSubtype,
                timestamp = millis,
                dueDate = millis,
                // Card purchases wait for the invoice; everything else has already settled.
                isPaid = !(isCreditCard && type == TransactionType.EXPENSE),
                source = source,
                dedupHash = hash
            )
        }
        return ImportResult(
            importedTransactions = transactions,
            skippedDuplicates = skipped,
            detectedInstitution = institution,
            format = if (isOfx) "OFX" else "CSV",
            statementBalance = balance,
            statementBalanceDateMillis = balanceDate,
            isCreditCardStatement = isCreditCard
        )
    }

    /**
     * "yyyyMMdd[HHmmss[.XXX]][[offset:TZ]]" to epoch millis, e.g. "20261110120000[-3:BRT]" is
     * noon at UTC-3. Without an offset the device's default time zone is used, so a date alone
     * gives local midnight. Fewer than 8 leading digits gives the current time.
     */
    fun parseOfxDateToMillis(value: String): Long {
        val trimmed = value.trim()
        val digits = trimmed.takeWhile { it.isDigit() }
        if (digits.length < 8) return System.currentTimeMillis()
        val time = digits.drop(8).padEnd(6, '0')
        val offsetHours = Regex("""\[\s*([+-]?\d+(?:\.\d+)?)""").find(trimmed)?.groupValues?.get(1)?.toDoubleOrNull()
        val cal = Calendar.getInstance(if (offsetHours != null) TimeZone.getTimeZone("UTC") else TimeZone.getDefault())
        cal.clear()
        cal.set(
            digits.substring(0, 4).toInt(), digits.substring(4, 6).toInt() - 1, digits.substring(6, 8).toInt(),
            time.substring(0, 2).toInt(), time.substring(2, 4).toInt(), time.substring(4, 6).toInt()
        )
        return cal.timeInMillis - ((offsetHours ?: 0.0) * 3_600_000).toLong()
    }

    /**
     * The text between the first and second " - ", e.g. "Compra no débito - PADARIA X" gives
     * "PADARIA X". A memo without " - ", or with nothing after it, comes back trimmed.
     */
    fun cleanMemoToMerchant(memo: String): String {
        if (!memo.contains(" - ")) return memo.trim()
        return memo.substringAfter(" - ").substringBefore(" - ").trim().ifEmpty { memo.trim() }
    }

    /** Value of an OFX element, closed (XML) or not (SGML): the text up to the next tag or line end. */
    private fun ofxTag(text: String, tag: String): String? =
        Regex("<$tag>([^<\\r\\n]*)", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)?.trim()

    /** "-5.00", "1234.5" or Brazilian "-1.234,56"; a comma marks the decimals when present. */
    private fun parseAmount(raw: String): Double? {
        val s = raw.trim().replace(" ", "")
        return (if (s.contains(",")) s.replace(".", "").replace(",", ".") else s).toDoubleOrNull()
    }

    /** Splits on commas outside double quotes and unquotes each field. */
    private fun splitCsv(line: String): List<String> =
        line.split(Regex(""",(?=(?:[^"]*"[^"]*")*[^"]*$)""")).map { it.trim().removeSurrounding("\"").replace("\"\"", "\"") }

    private fun unaccent(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
}
