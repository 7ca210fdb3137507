/*
 * Turns a payment-app notification (package, title, text, time) into a ParsedBankNotification, or
 * returns null when it is not a completed purchase or receipt. parseNotification is the entry
 * point. It finds the institution from the package or the text, takes the first R$ amount, drops
 * bills and failed or refused operations, and then decides the transaction type and payment
 * method. The merchant, expense type and subtype (from inferTypeAndSubtype), category id (from
 * inferCategoryIdFromType) and installment data (from extractInstallmentInfo) all come from the
 * same trimmed title-plus-text string. Every property of the object is a read-only val, so no
 * state carries over between calls.
 */
package com.lorrorel.app.domain.parser

import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.ExpenseTaxonomy
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionType
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Detecção e interpretação de notificações de apps de pagamento.
 */
object BankNotificationParser {

    /**
     * Group 1 holds the amount without the R$ prefix. The first alternative needs thousands groups
     * of exactly three digits, and the lookahead stops it from taking only part of a longer digit
     * run. So "R$ 1234" fails that branch and is matched whole by the second one, while "R$
     * 1.234,56" yields "1.234,56".
     */
    private val brlAmountRegex = Regex(
        pattern = """R\$\s*([0-9]{1,3}(?:\.[0-9]{3})*(?:,[0-9]{1,2})?(?![0-9])|[0-9]+(?:,[0-9]{1,2})?)""",
        option = RegexOption.IGNORE_CASE
    )

    /** Lista de pacotes do Google Wallet, Google Pay e saída do GMS */
    private val googleWalletPackages = listOf(
        "com.google.android.apps.walletnfcrel",
        "com.google.commerce.tapandpay",
        "com.google.android.gms"
    )

    /**
     * Matches by substring after lowercasing and trimming, so any package name that contains one
     * of the listed ids counts, including longer names such as sub-packages of the GMS id.
     */
    fun isGoogleWalletPackage(packageName: String): Boolean {
        val cleanPkg = packageName.lowercase().trim()
        return googleWalletPackages.any { cleanPkg.contains(it) }
    }

    /**
     * True when the package maps to a known Institution or belongs to the wallet group;
     * parseNotification does its own stricter filtering afterwards.
     */
    fun isSupportedPackage(packageName: String): Boolean {
        return Institution.fromPackageName(packageName) != null || isGoogleWalletPackage(packageName)
    }

    /**
     * Returns null when the GMS gate fails, when no institution is found outside the wallet, when
     * there is no positive R$ amount, or when the text reads as a bill or a failed operation.
     * Otherwise it fills every field from the single combined text.
     */
    fun parseNotification(
        packageName: String,
        title: String,
        text: String,
        categories: List<CategoryEntity>,
        timestampMs: Long = System.currentTimeMillis()
    ): ParsedBankNotification? {
        val cleanTitle = title.trim()
        val cleanText = text.trim()
        // Title and text are joined with one space, so the keyword, amount and merchant searches
        // below see both parts as one sentence.
        val fullText = "$cleanTitle $cleanText".trim()

        val isWallet = isGoogleWalletPackage(packageName)

        // Bloquear pacote com.google.android.gms apenas se não parecer conter pagamento
        if (packageName.contains("com.google.android.gms", ignoreCase = true)) {
            // Only the notification text is checked, not the title. A GMS notification without "
            // com " in its text is dropped before any other work.
            if (!cleanText.contains(" com ", ignoreCase = true)) {
                return null
            }
        }

        // Wallet notifications carry the card issuer only in their wording, so the text is tried
        // first, then the title, and OTHER is the fallback. Wallet notifications are never
        // rejected here.
        var institution = if (isWallet) {
            detectInstitutionFromText(cleanText) 
                ?: detectInstitutionFromText(cleanTitle) 
                ?: Institution.OTHER
        } else {
            // For other packages the package mapping wins. Text detection is only a fallback, and
            // the notification is dropped if both fail.
            Institution.fromPackageName(packageName) ?: detectInstitutionFromText(fullText) ?: return null
        }

        val matches = brlAmountRegex.findAll(fullText)
        // Only the first R$ value in title-plus-text is used, so when a title already holds an
        // amount, later values in the text are ignored.
        val amountMatch = matches.firstOrNull() ?: return null
        
        val rawAmountStr = amountMatch.groupValues[1]
        // Removes thousands dots, then turns the decimal comma into a dot: "1.234,56" becomes
        // "1234.56", which parses as 1234.56.
        val normalizedAmountStr = rawAmountStr.replace(".", "").replace(",", ".")
        val amount = normalizedAmountStr.toDoubleOrNull() ?: return null

        if (amount <= 0.0) return null

        val lower = fullText.lowercase(ptBrLocale)
        val normalized = Normalizer.normalize(lower, Normalizer.Form.NFD)
        // NFD splits accented letters into base letter plus mark, and removing the marks turns
        // "não disponível" into "nao disponivel". That is why the bill and reject keyword lists
        // are written without accents.
        val unaccented = normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")

        val isBillNotification =
            unaccented.contains("fatura fechou") ||
                unaccented.contains("sua fatura vence") ||
                unaccented.contains("fatura disponivel")
        if (isBillNotification) return null

        val rejectKeywords = listOf(
            "negad", "recusad", "rejeitad",
            "nao autorizad", "nao aprovad", "nao concluid", "nao foi concluid", "nao foi possivel",
            "nao conseguimos", "nao realizada", "nao foi realizada", "nao foi efetuad", "nao foi cobrad", "nao debitad",
            "falta de limite", "sem limite", "limite insuficiente", "falta de credito", "saldo insuficiente", "sem saldo",
            "cancelad", "estornad", "falhou", "falha no pagamento", "problema no pagamento", "problema ao cobrar",
            "tentamos cobrar", "sem sucesso", "adicione dinheiro", "bloquead"
        )
        // Plain substring checks, so stems like "negad" or "cancelad" catch every gender and
        // number form. Any hit rejects the whole notification, whatever its amount.
        if (rejectKeywords.any { unaccented.contains(it) }) return null

        // The lower text keeps its accents, so each phrase is listed in both spellings. Wallet
        // notifications are never treated as income.
        val isIncomeNotification =
            !isWallet && (
                lower.contains("você recebeu") ||
                    lower.contains("voce recebeu") ||
                    lower.contains("transferência recebida") ||
                    lower.contains("transferencia recebida") ||
                    lower.contains("pix recebido") ||
                    lower.contains("recebeu um pix") ||
                    lower.contains("crédito em conta") ||
                    lower.contains("dinheiro recebido")
            )

        // Searches the text for a second institution other than the one already chosen. Wallet
        // notifications skip this, so they can never become transfers.
        val counterpart = if (!isWallet) detectCounterpartInstitution(fullText, institution) else null

        // A transfer needs both an income phrase and a second institution. For example, "você
        // recebeu um pix" from a Nubank package whose text names Mercado Pago becomes a TRANSFER.
        // Without any income phrase, the result is always EXPENSE.
        val type =
            if (counterpart != null && isIncomeNotification) {
                TransactionType.TRANSFER
            } else if (isIncomeNotification) {
                TransactionType.INCOME
            } else {
                TransactionType.EXPENSE
            }

        // Order of the branches matters. CAJU is resolved from benefit keywords alone. For other
        // institutions, "pix" or "transfer" wins over "débito", so "transferência no débito" gives
        // PIX. Text with none of the words defaults to CREDIT.
        val paymentMethod: PaymentMethod = when {
            institution == Institution.CAJU -> when {
                lower.contains("refeição") || lower.contains("refeicao") -> PaymentMethod.BENEFIT_REFEICAO
                lower.contains("alimentação") || lower.contains("alimentacao") -> PaymentMethod.BENEFIT_ALIMENTACAO
                lower.contains("mobilidade") -> PaymentMethod.BENEFIT_MOBILIDADE
                else -> PaymentMethod.BENEFIT_LIVRE
            }

            lower.contains("pix") || lower.contains("transfer") -> PaymentMethod.PIX
            lower.contains("débito") || lower.contains("debito") -> PaymentMethod.DEBIT
            lower.contains("boleto") -> PaymentMethod.BOLETO
            else -> PaymentMethod.CREDIT
        }

        // For wallet notifications the title names the merchant, unless it is the generic wallet
        // title containing "Carteira". All other cases go to pattern extraction over the full
        // text.
        var merchant = if (isWallet && cleanTitle.isNotBlank() && !cleanTitle.contains("Carteira", ignoreCase = true)) {
            cleanTitle.uppercase(ptBrLocale)
        } else {
            extractMerchant(fullText, institution)
        }

        // Transfers get a fixed own-account pair without keyword inference. Every other type goes
        // through inferTypeAndSubtype.
        val (suggestedTipoDespesa, suggestedSubtipo) =
            if (type == TransactionType.TRANSFER) {
                Pair("Serviços Financeiros e Bancários", "Transferência entre Contas Próprias")
            } else {
                inferTypeAndSubtype(
                    merchant = merchant,
                    fullText = fullText,
                    type = type,
                    paymentMethod = paymentMethod
                )
            }
        val suggestedCategoryId = inferCategoryIdFromType(suggestedTipoDespesa, categories)

        // SimpleDateFormat uses the device's default time zone, so the day in the key follows
        // local time.
        val dateStr = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(timestampMs))
        // Keeps at most eight ASCII letters and digits. Accented letters survive
        // uppercase(Locale.US) but are then removed by the filter, so "PÃO X" gives "POX".
        val normalizedMerchantStr = merchant.uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "").take(8)
        // Builds institution_merchant_amount_day, for example NUBANK_PADARIAX_12.50_ followed by
        // the yyyyMMdd day. Two notifications with the same key therefore differ at most past the
        // eighth merchant character or within the same day.
        val notificationKey = "${institution.name}_${normalizedMerchantStr}_${String.format(Locale.US, "%.2f", amount)}_$dateStr"

        // Estrutura de extração de Parcelamento (x de R$ ou sem R$)
        val installmentDetails =
            if (paymentMethod == PaymentMethod.CREDIT) extractInstallmentInfo(fullText, amount)
            else InstallmentInfo(1, amount, amount)

        // Example: "em 3x de R$ 10,00" gives amount 10.0 (the first R$ value), but the installment
        // info gives count 3 and total 30.0, so 30.0 is the value stored.
        val bestTotalAmount = if (installmentDetails.totalCount > 1) {
            installmentDetails.totalAmount
        } else {
            amount
        }

        val description =
            if (type == TransactionType.TRANSFER && counterpart != null) {
                "Transferência: ${counterpart.displayName} -> ${institution.displayName}"
            } else if (institution == Institution.CAJU) {
                "${paymentMethod.label} - $merchant"
            } else {
                "${institution.displayName} (${paymentMethod.label}) - $merchant"
            }

        // Arguments are positional, so this order must follow the ParsedBankNotification
        // constructor exactly.
        return ParsedBankNotification(
            institution,
            counterpart,
            bestTotalAmount,
            merchant,
            description,
            type,
            paymentMethod,
            isWallet,
            suggestedCategoryId,
            suggestedTipoDespesa,
            suggestedSubtipo,
            notificationKey,
            fullText,
            installmentDetails.totalCount,
            installmentDetails.installmentAmount
        )
    }

    /** Estrutura de retorno com as informações de parcelas detectadas */
    data class InstallmentInfo(
        val totalCount: Int,
        val installmentAmount: Double,
        val totalAmount: Double
    )

    /**
     * Extrai informações de parcelamento de textos de compras como "em 3x de R$ 10,00" ou "em 10 vezes".
     */
    fun extractInstallmentInfo(text: String, detectedTotalAmount: Double): InstallmentInfo {
        // Padrão focado em x seguido de valor unitário
        val parcelasRegex = Regex(
            pattern = """(?:em\s+|parcelad[ao]\s+em\s+)?(\d{1,2})\s*x\s*(?:de\s*)?R\$\s*([0-9]{1,3}(?:\.[0-9]{3})*(?:,[0-9]{1,2})?(?![0-9])|[0-9]+(?:,[0-9]{1,2})?)""",
            option = RegexOption.IGNORE_CASE
        )
        
        /**
         * The first pattern needs a count followed by "x" and an R$ value. Its value is the
         * per-installment amount, and the total is computed by multiplying.
         */
        val match = parcelasRegex.find(text)
        if (match != null) {
            val count = match.groupValues[1].toIntOrNull() ?: 1
            val instStrRaw = match.groupValues[2]
            val instAmount = instStrRaw.replace(".", "").replace(",", ".").toDoubleOrNull()
                ?: (detectedTotalAmount / count)

            // A count of 0 or 1 does not return here and falls through to the keyword pattern.
            // Counts up to 99 are accepted on this path.
            if (count > 1) {
                return InstallmentInfo(
                    totalCount = count,
                    installmentAmount = instAmount,
                    totalAmount = instAmount * count
                )
            }
        }
        
        // Pattern secundário focando nas palavras-chave de parcelas (xx vezes, xx parcelas)
        val vezesRegex = Regex(
            pattern = """\b(?:em\s+|parcelad[ao]\s+em\s+|em\s+at[ée]\s+)?(\d{1,2})\s*(?:x|vezes|parcelas?)\b""",
            option = RegexOption.IGNORE_CASE
        )
        
        /**
         * The second pattern has no R$ value, so the detected amount is taken as the purchase
         * total and split evenly: "em 10 vezes" with 200.0 gives 20.0 per installment.
         */
        val vezesMatch = vezesRegex.find(text)
        if (vezesMatch != null) {
            val count = vezesMatch.groupValues[1].toIntOrNull() ?: 1
            // Only 2 to 48 installments are accepted on this path. A larger number, for example
            // "60 parcelas", falls back to a single payment.
            if (count in 2..48) {
                val inst = detectedTotalAmount / count
                return InstallmentInfo(
                    totalCount = count,
                    installmentAmount = inst,
                    totalAmount = detectedTotalAmount
                )
            }
        }
        
        /**
         * A single payment uses the detected amount as both the installment and the total,
         * matching what non-credit methods get in parseNotification.
         */
        return InstallmentInfo(
            totalCount = 1,
            installmentAmount = detectedTotalAmount,
            totalAmount = detectedTotalAmount
        )
    }

    /**
     * The first matching branch wins, so text naming both Nubank and Itaú resolves to NUBANK.
     */
    private fun detectInstitutionFromText(text: String): Institution? {
        val lower = text.lowercase()
        return when {
            lower.contains("nubank") || lower.contains("nu pagamentos") -> Institution.NUBANK
            lower.contains("itau") || lower.contains("itaú") || lower.contains("itaucard") -> Institution.ITAU
            // The word boundary keeps "way" from matching inside longer words. Only the standalone
            // word points to Santander.
            lower.contains("santander") || Regex("""\bway\b""").containsMatchIn(lower) -> Institution.SANTANDER
            lower.contains("mercado pago") || lower.contains("mercadopago") -> Institution.MERCADO_PAGO
            lower.contains("picpay") -> Institution.PICPAY
            lower.contains("caju") -> Institution.CAJU
            else -> null
        }
    }

    private fun detectCounterpartInstitution(text: String, excluding: Institution): Institution? {
        val lower = text.lowercase()
        val checks = listOf(
            Institution.MERCADO_PAGO to listOf("mercado pago", "mercadopago"),
            Institution.NUBANK to listOf("nubank", "nu pagamentos"),
            Institution.ITAU to listOf("itau", "itaú"),
            Institution.SANTANDER to listOf("santander"),
            Institution.PICPAY to listOf("picpay"),
            Institution.CAJU to listOf("caju")
        )
        // Checks run in list order, skipping the institution passed as excluding. So text naming
        // both Mercado Pago and PicPay from a third bank reports Mercado Pago.
        for ((institution, terms) in checks) {
            if (institution == excluding) continue
            if (terms.any { lower.contains(it) }) return institution
        }
        return null
    }

    private val ptBrLocale = Locale.forLanguageTag("pt-BR")

    /**
     * Returns an uppercase merchant name, or the institution's display name when no pattern gives
     * an acceptable candidate.
     */
    private fun extractMerchant(text: String, institution: Institution): String {
        val genericStopWords = setOf("DÉBITO", "DEBITO", "CRÉDITO", "CREDITO", "CARTÃO", "CARTAO", "CONTA", "BANCO")
        
        // The lazy 3–35 character capture stops at the first terminator, such as an installment
        // date, "no cart", "com final", a final period or the end of text. An optional "3x em" or
        // "2 parcelas no" directly after "em" is skipped before the capture starts.
        val emPattern = Regex(
            """\bem\s+(?:(?:\d{1,2}\s*x|\d{1,2}\s*parcelas?)\s+(?:em\s+|no\s+|na\s+)?)?([A-Za-zÀ-ÿ0-9*._\-\s]{3,35}?)(?:\s+em\s+\d|\s+no\s+cart|\s+usando\s+o\s+saldo|\s+valor\s+R\$|\s+com\s+final|\.\s*$|$)""",
            RegexOption.IGNORE_CASE
        )

        val paraPattern = Regex(
            """\bpara\s+([A-Za-zÀ-ÿ0-9*._\-\s]{3,35}?)(?:\s+no\s+valor|\s+via\s+pix|\.\s*$|$)""",
            RegexOption.IGNORE_CASE
        )
        val dePattern = Regex(
            """\bde\s+([A-Za-zÀ-ÿ0-9*._\-\s]{3,35}?)(?:\s+via\s+pix|\.\s*$|$)""",
            RegexOption.IGNORE_CASE
        )

        // Padrão específico para compras em estabelecimento comercial (ex: No estabelecimento PAO DE ACUCAR CENTAURO em...)
        val nesPattern = Regex(
            """\b(?:no\s+estabelecimento|na\s+loja)\s+([A-Za-zÀ-ÿ0-9*._\-\s]{3,35}?)(?:\s+em\s+\d|\s+no\s+cart|\s+valor\s+R\$|\s+com\s+final|\.\s*$|$)""",
            RegexOption.IGNORE_CASE
        )

        // Store-specific wording is tried first, then "em", "para" and "de". Each pattern
        // contributes only its first match. If that candidate is rejected, the next pattern is
        // tried rather than a later match of the same one.
        listOf(nesPattern, emPattern, paraPattern, dePattern).forEach { pattern ->
            val m = pattern.find(text)
            if (m != null) {
                // Trailing punctuation is removed, and then any leading installment prefix the
                // capture still holds, so "3x no PADARIA" becomes "PADARIA".
                var merchantName = m.groupValues[1].trim().trimEnd('.', ',', '-')
                // Limpeza do prefixo de parcelas caso ocorra na string capturada (e.g. "no 2x" ou "em 3x")
                merchantName = merchantName
                    .replace(Regex("""^\d{1,2}\s*x\s*(?:no|na|em)?\s*""", RegexOption.IGNORE_CASE), "")
                    .replace(Regex("""^\d{1,2}\s*parcelas?\s*(?:no|na|em)?\s*""", RegexOption.IGNORE_CASE), "")
                    .trim()
                
                val candidateUpper = merchantName.uppercase(ptBrLocale)
                // Rejects candidates that are too short, that begin with a currency value, that
                // are just an installment count, or that are exactly one generic word such as
                // CARTAO.
                if (
                    merchantName.length >= 2 &&
                    !merchantName.startsWith("R$", ignoreCase = true) &&
                    !merchantName.matches(Regex("""^\d{1,2}\s*x$""", RegexOption.IGNORE_CASE)) &&
                    candidateUpper !in genericStopWords
                ) {
                    return candidateUpper
                }
            }
        }
        // Fallback when every pattern fails or is rejected, for example text naming no merchant
        // after "em", "para" or "de".
        return institution.displayName.uppercase(ptBrLocale)
    }

    /**
     * Returns a (type, subtype) pair from the first rule that matches. Keyword lists are checked
     * in a fixed order, so an earlier list wins when the text holds words from several.
     */
    fun inferTypeAndSubtype(
        merchant: String,
        fullText: String,
        type: TransactionType,
        paymentMethod: PaymentMethod
    ): Pair<String, String> {
        // Income and the three specific benefit methods return before any keyword check.
        // BENEFIT_LIVRE goes through the keyword lists like a card purchase.
        if (type == TransactionType.INCOME) return Pair("Renda", "Pix Recebido")
        if (paymentMethod == PaymentMethod.BENEFIT_ALIMENTACAO) return Pair("Alimentação", "Supermercado")
        if (paymentMethod == PaymentMethod.BENEFIT_REFEICAO) return Pair("Alimentação", "Restaurante")
        if (paymentMethod == PaymentMethod.BENEFIT_MOBILIDADE) return Pair("Transporte", "Uber / 99 / Táxi")

        // The merchant is joined to the full text so that keywords are found in either of them;
        // both are lowercased with the pt-BR locale.
        val context = "$merchant $fullText".lowercase(ptBrLocale)

        if (listOf("pagamento de fatura", "pagamento cartao", "pagamento cartão", "fatura cartao").any(context::contains)) {
            return Pair("Pagamentos", "Fatura de Cartão")
        }
        if (listOf("iof", "juros", "multa moratoria", "multa moratória", "encargos", "tarifa bancaria").any(context::contains)) {
            return Pair("Serviços Financeiros e Bancários", "Juros & Encargos")
        }
        if (listOf("crediario", "crediário", "emprestimo", "empréstimo", "financiamento").any(context::contains)) {
            return Pair("Empréstimos", "Parcela de Empréstimo")
        }
        // Transferência interna entre contas próprias
        if (listOf("fulano souza", "transf fulano").any(context::contains)) {
            return Pair("Serviços Financeiros e Bancários", "Transferência entre Contas Próprias")
        }

        // Mercado Livre is matched before "mercado" below would take it for a supermarket.
        if (listOf("mercado livre", "mercadolivre").any(context::contains)) {
            return Pair("Compras e Lazer", "Compras Online (Shopee, ML, Amazon)")
        }

        // Supermercados e Atacadistas; "mercado" is not read in the Mercado Pago wallet's name.
        val supermarketContext = context.replace("mercado pago", "").replace("mercadopago", "")
        if (listOf("mercado", "supermercado", "carrefour", "assai", "assaí", "atacadao", "atacadão", "atacadista", "atacado", "pao de acucar", "hortifruti", "arroba", "bonanca", "bonança", "produtos alimentici").any(supermarketContext::contains)) {
            return Pair("Alimentação", "Supermercado")
        }

        // Hortifrutis, sacolão, feira e açougue
        if (listOf("hortalica", "hortaliça", "sacolao", "sacolão", "feira", "acougue", "açougue").any(context::contains)) {
            return Pair("Alimentação", "Feira & Açougue")
        }

        // Distribuidoras de Bebidas / Adegas
        if (listOf("dist do bene", "distribuidora", "adega", "bebidas").any(context::contains)) {
            return Pair("Alimentação", "Bebidas & Adega")
        }

        // Padaria & Cafeteria
        if (listOf("padaria", "panificadora", "cafe", "café", "lanchonete", "cacau show").any(context::contains)) {
            return Pair("Alimentação", "Padaria & Cafeteria")
        }

        // Delivery
        if (listOf("ifood", "rappi", "ze delivery", "agencia de rest", "99 food", "99food").any(context::contains)) {
            return Pair("Alimentação", "Delivery (iFood / Rappi)")
        }

        // Fast-Food / Lanches
        if (listOf("kfc", "burger", "mcdonald", "bk ", "subway", "acai", "açaí", "sorveteria", "pastel").any(context::contains)) {
            return Pair("Alimentação", "Lanches & Fast Food")
        }

        // Restaurantes / Bares
        if (listOf("restaurante", "outback", "sushi", "pizza", "bar ", "churrascaria", "kxm alimentacao", "sw menezes").any(context::contains)) {
            return Pair("Alimentação", "Restaurante")
        }

        // Transporte Público / App / Corridas
        if (listOf("uber", "99app", "99*pop", "99 pop", "99 tecnologia").any(context::contains)) {
            return Pair("Transporte", "Uber / 99 / Táxi")
        }
        if (listOf("sitpass", "redemob", "bilhete unico", "transporte publico", "metro", "metrô").any(context::contains)) {
            return Pair("Transporte", "Transporte Público")
        }

        // Gasolina & Postos
        if (listOf("posto", "ipiranga", "shell", "petrobras", "combustivel").any(context::contains)) {
            return Pair("Transporte", "Combustível")
        }

        // Estacionamentos & Pedágios
        if (listOf("estacionamento", "sem parar", "veloe", "pedagio").any(context::contains)) {
            return Pair("Transporte", "Estacionamento & Pedágio")
        }

        // Energia Elétrica
        if (listOf("equatorial", "enel", "cpfl", "light", "energia", "eletropaulo", "celg").any(context::contains)) {
            return Pair("Moradia", "Energia Elétrica (Luz)")
        }

        // Água / Saneamento
        if (listOf("brk ambient", "brk ", "saneago", "sabesp", "agua", "saneamento", "copasa").any(context::contains)) {
            return Pair("Moradia", "Água & Saneamento")
        }

        // Internet & Celular (Vivo, Claro, Tim, banda larga)
        if (listOf("vivo", "claro", "tim", "internet", "fibra", "oi ").any(context::contains)) {
            return Pair("Moradia", "Internet & Celular")
        }

        // Aluguel & Cond.
        if (listOf("aluguel", "condominio", "quintoandar").any(context::contains)) {
            return Pair("Moradia", "Aluguel / Prestação Imóvel")
        }

        // Materiais de Construção
        if (listOf("ferragista", "material de construcao", "leroy", "telhanorte").any(context::contains)) {
            return Pair("Manutenção e Reparos", "Ferramentas & Materiais")
        }

        // Streaming
        if (listOf("netflix", "spotify", "amazon prime", "youtube", "disney", "hbo", "google", "icloud").any(context::contains)) {
            return Pair("Streaming", "Filmes & Séries")
        }

        // Esportes/Academia
        if (listOf("smartfit", "academia", "gympass", "wellhub").any(context::contains)) {
            return Pair("Hobbies e Atividades", "Academia & Esportes")
        }

        // Farmácia & Saúde
        if (listOf("rd saude", "rd saúde", "drogasil", "raia", "farmacia", "farmácia", "pague menos", "panvel", "drogaria").any(context::contains)) {
            return Pair("Saúde e Bem-Estar", "Farmácia & Medicamentos")
        }

        // Prefeituras & Impostos
        if (listOf("goiania pre", "prefeitura", "detran", "sefaz", "ipva", "iptu").any(context::contains)) {
            return Pair("Impostos e Taxas", "Taxas Governamentais")
        }

        // Shopee, Mercado Livre, Amazon, Shein... (E-commerce genérico de compras)
        if (listOf("shpp brasil", "shopee", "mercado livre", "mercadolivre", "amazon", "magalu", "shein", "aliexpress").any(context::contains)) {
            return Pair("Compras e Lazer", "Compras Online (Shopee, ML, Amazon)")
        }

        // Varejo Físico / Americanas / Shoppings
        if (listOf("lojas americanas", "americanas", "daiso", "bijusss", "riachuelo", "renner", "cea").any(context::contains)) {
            return Pair("Compras e Lazer", "Eletrônicos & Casa")
        }

        // Default for any expense text that matches no list.
        return Pair("Compras e Lazer", "Outros")
    }

    /**
     * Returns the id of the best category for an expense type name, falling back step by step
     * until some id is found.
     */
    fun inferCategoryIdFromType(expenseType: String, categories: List<CategoryEntity>): Long {
        // The mapped name is tried first, then the raw name, both as case-insensitive exact
        // matches.
        val taxonomyType = ExpenseTaxonomy.mapLegacyType(expenseType)
        categories.firstOrNull { it.name.equals(taxonomyType, ignoreCase = true) }?.let { return it.id }
        categories.firstOrNull { category ->
            category.name.equals(expenseType, ignoreCase = true)
        }?.let { return it.id }
        // Next, any category whose name contains the first five characters of the mapped name. For
        // "Alimentação" that prefix is "Alime".
        val typePrefix = taxonomyType.take(5)
        val result = categories.firstOrNull { category ->
            category.name.contains(typePrefix, ignoreCase = true)
        }?.id
        // With no match, the first category in the list is used. An empty list gives 1L.
        return result ?: categories.firstOrNull()?.id ?: 1L
    }
}
