/*
 * Answers a personal-finance question about the user's accounts, categories and transactions, in
 * Brazilian Portuguese. askFinancialQuestion always builds a text summary of the data, then sends
 * it with the question to the Gemini REST endpoint when a non-blank key is given. If there is no
 * key or the remote call throws, it falls back to a local keyword matcher that computes the answer
 * from the same lists. A shared OkHttp client and a pt-BR locale are the object's only state.
 */
package com.lorrorel.app.domain.ai

import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object GeminiFinanceAssistant {

    /**
     * Used both to lowercase questions for keyword matching and to format amounts with a decimal
     * comma.
     */
    private val ptBrLocale = Locale.forLanguageTag("pt-BR")
    /**
     * One client is shared by every call, so its connection pool is reused; a slow server fails
     * after 15 s to connect or 25 s without data.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Processa uma pergunta financeira interativa em linguagem natural.
     * - Se houver API key, envia contexto local + pergunta à IA Gemini.
     * - Se NÃO houver API key ou a chamada falhar, usa o motor de respostas local offline.
     */
    suspend fun askFinancialQuestion(
        question: String,
        customApiKey: String,
        accounts: List<AccountEntity>,
        categories: List<CategoryEntity>,
        transactions: List<TransactionEntity>
    ): String = withContext(Dispatchers.IO) {
        // Trimming means a key made only of whitespace counts as absent and goes straight to the
        // local answer.
        val apiKey = customApiKey.trim()
        // Built even when no key is present, so the summary cost is paid on every call.
        val contextSummary = buildFinancialSummaryContext(accounts, categories, transactions)

        // Se possui API Key
        if (apiKey.isNotBlank()) {
            // Any exception from the remote path, such as a timeout, a non-2xx status or malformed
            // JSON, is swallowed and leads to the local answer below.
            try {
                return@withContext callGeminiRestApi(apiKey, question, contextSummary)
            } catch (e: Exception) {
                // Cai no fallback local offline caso a API falhe
            }
        }

        // Assistente local
        return@withContext generateLocalSmartAnswer(question, accounts, categories, transactions)
    }

    private fun callGeminiRestApi(apiKey: String, userQuestion: String, contextSummary: String): String {
        // JVM property gemini.base.url points the call elsewhere (e.g. stubs/gemini_stub.py) for tries and tests.
        val baseUrl = System.getProperty("gemini.base.url") ?: "https://generativelanguage.googleapis.com"
        // The key travels as a query parameter rather than a header.
        val url = "$baseUrl/v1beta/models/gemini-2.5-flash:generateContent?key=$apiKey"
        val promptText = """
            Você é o Assistente Financeiro Pessoal Inteligente do usuário no app Despesas.
            Responda em português do Brasil, de forma objetiva, prática e amigável, utilizando os dados reais abaixo:
            
            $contextSummary
            
            Pergunta do usuário: "$userQuestion"
        """.trimIndent()

        // Montar Payload JSON
        val partObj = JsonObject().apply { addProperty("text", promptText) }
        // Produces the generateContent shape {"contents":[{"parts":[{"text":prompt}]}]} with a
        // single user turn.
        val contentObj = JsonObject().apply { add("parts", JsonArray().apply { add(partObj) }) }
        val requestJson = JsonObject().apply { add("contents", JsonArray().apply { add(contentObj) }) }

        val request = Request.Builder()
            .url(url)
            .post(requestJson.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // execute() blocks the thread, which is acceptable only because the caller runs on
        // Dispatchers.IO; use closes the response body afterwards.
        httpClient.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string().orEmpty()
            // Throwing here, with the status and body in the message, is what makes the caller
            // fall back to the local answer.
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}: $bodyStr")
            
            // A body that is not a JSON object throws and falls back, but a valid object missing
            // candidates, content, parts or text instead returns the fixed message below without
            // falling back.
            val parsed = JsonParser.parseString(bodyStr).asJsonObject
            val candidates = parsed.getAsJsonArray("candidates")
            return candidates?.firstOrNull()
                ?.asJsonObject?.getAsJsonObject("content")
                ?.getAsJsonArray("parts")?.firstOrNull()
                ?.asJsonObject?.get("text")?.asString
                ?: "Não foi possível interpretar a resposta da IA."
        }
    }

    /**
     * Gera um resumo dos registros atuais para alimentar o contexto da IA.
     */
    private fun buildFinancialSummaryContext(
        accounts: List<AccountEntity>,
        categories: List<CategoryEntity>,
        transactions: List<TransactionEntity>
    ): String {
        // Benefit-card accounts are left out of the main balance; the Caju line sums by
        // institution instead, so it uses a different filter.
        val totalBalanceAccounts = accounts.filter { it.type != AccountType.BENEFIT_CARD }.sumOf { it.balance }
        val cajuBalance = accounts.filter { it.institution == Institution.CAJU }.sumOf { it.balance }
        // Sums currentInvoice across every account, not only card-type ones.
        val totalCreditInvoices = accounts.sumOf { it.currentInvoice }
        
        // Counts every unpaid transaction whatever its type, unlike the local answer, which counts
        // only unpaid expenses.
        val pendingExpenses = transactions.filter { !it.isPaid }
        val expenses = transactions.filter { it.type == TransactionType.EXPENSE }

        // Relatório por tipo e subtipo
        val typeSubSummaries = expenses.groupBy { "${it.expenseType} > ${it.expenseSubtype}" }.map { (key, txs) ->
            val total = txs.sumOf { it.amount }
            "- $key: R$ ${total.fmt()} (${txs.size} lançamentos)"
        }.joinToString("\n")

        return """
            [RESUMO FINANCEIRO ATUAL]
            Saldo em Contas: R$ ${totalBalanceAccounts.fmt()}
            Saldo Caju Benefícios: R$ ${cajuBalance.fmt()}
            Total Faturas Abertas de Cartão: R$ ${totalCreditInvoices.fmt()}
            Contas Mensais Pendentes (Lembretes): ${pendingExpenses.size} (Total R$ ${pendingExpenses.sumOf { it.amount }.fmt()})
            
            [GASTOS POR TIPO E SUBTIPO]
            ${if (typeSubSummaries.isBlank()) "Nenhum gasto registrado ainda." else typeSubSummaries}
        """.trimIndent()
    }

    /**
     * Assistente local offline, sem depender da nuvem.
     * Responde as dúvidas com base em palavras-chave e nos dados recebidos.
     */
    private fun generateLocalSmartAnswer(
        question: String,
        accounts: List<AccountEntity>,
        categories: List<CategoryEntity>,
        transactions: List<TransactionEntity>
    ): String {
        // Matching uses substrings, so a word like "contato" also triggers scenario A.
        val q = question.lowercase(ptBrLocale)
        val expenses = transactions.filter { it.type == TransactionType.EXPENSE }
        val pendingExpenses = expenses.filter { !it.isPaid }
        val paidExpenses = expenses.filter { it.isPaid }

        // Cenário A: Pergunta sobre contas pendentes ou lembretes mensais
        if (q.contains("lembrete") || q.contains("conta") || q.contains("vencimento") || q.contains("pendente") || q.contains("parcela")) {
            if (pendingExpenses.isEmpty()) {
                return "Você não tem nenhuma conta mensal pendente no momento."
            }
            // Only the first eight pending items are listed, but the count and total in the
            // heading cover all of them.
            val listFormatted = pendingExpenses.take(8).joinToString("\n") {
                // Shows an installment label only for multi-part items, for example "(2/6)" when
                // installmentCurrent is 2 and installmentTotal is 6.
                val inst = if (it.installmentTotal > 1) " (${it.installmentCurrent}/${it.installmentTotal})" else ""
                val varAmt = if (it.isVariableAmount) " [Valor Variável]" else " [Valor Fixo]"
                "• **${it.description}$inst**: R$ ${it.amount.fmt()}$varAmt (${it.expenseType} > ${it.expenseSubtype})"
            }
            val total = pendingExpenses.sumOf { it.amount }
            return "**Suas Contas Mensais e Lembretes Pendentes (${pendingExpenses.size}):**\nTotal previsto a pagar: **R$ ${total.fmt()}**\n\n$listFormatted"
        }

        // Cenário B: Pergunta sobre Relatório por tipo ou subtipo
        if (q.contains("relatório") || q.contains("tipo") || q.contains("subtipo") || q.contains("onde gastei")) {
            if (expenses.isEmpty()) {
                return "Ainda não há despesas registradas para gerar o relatório por Tipo e Subtipo."
            }
            val grouped = expenses.groupBy { it.expenseType }
            // Types are ordered by descending total. Subtypes inside each type keep the order in
            // which they first appear, because groupBy preserves insertion order.
            return "**Relatório por Tipo e Subtipo:**\n" + grouped.entries.sortedByDescending { entry ->
                entry.value.sumOf { tx -> tx.amount }
            }.joinToString("\n") { (type, txs) ->
                val sublabels = txs.groupBy { it.expenseSubtype }.map { (sub, subTxs) ->
                    "$sub: R$ ${subTxs.sumOf { s -> s.amount }.fmt()}"
                }.joinToString(", ")
                val typeTotal = txs.sumOf { it.amount }
                "• **$type**: R$ ${typeTotal.fmt()} ($sublabels)"
            }
        }

        // Cenário C: Consulta sobre limites ou alertas de gastos
        if (q.contains("limite") || q.contains("teto") || q.contains("categoria")) {
            // Only categories with a positive limit are included, which also keeps the division
            // below from ever using zero.
            val limitAlerts = categories.filter { it.monthlyLimit > 0.0 }.map { cat ->
                val usage = expenses.filter { it.categoryId == cat.id }.sumOf { it.amount }
                // The percentage is truncated toward zero, so a usage of 150.0 against a limit of
                // 200.0 gives 75, and 199.9 against 200.0 gives 99. Usage counts all expenses in
                // the category, paid or unpaid, without a date filter.
                val perc = (usage / cat.monthlyLimit * 100).toInt()
                "• **${cat.name}**: R$ ${usage.fmt()} / R$ ${cat.monthlyLimit.fmt()} (${perc}%)"
            }
            // If no category has a limit, the reply is just the heading with an empty list.
            return "**Status dos seus Tetos de Gastos:**\n" + limitAlerts.joinToString("\n")
        }

        // Cenário D: Consulta Geral (Fallback ou Padrão)
        val paidTotal = paidExpenses.sumOf { it.amount }
        val pendingTotal = pendingExpenses.sumOf { it.amount }
        val cardInvoices = accounts.sumOf { it.currentInvoice }

        return "**Resumo Atual das suas Finanças:**\n" +
                "• **Despesas Pagas:** R$ ${paidTotal.fmt()}\n" +
                "• **Contas Mensais Pendentes:** ${pendingExpenses.size} (R$ ${pendingTotal.fmt()})\n" +
                "• **Faturas de Cartão:** R$ ${cardInvoices.fmt()}\n\n" +
                "*Pergunte sobre \"minhas contas pendentes\", \"relatório por tipo e subtipo\" ou \"meus limites de gastos\".*"
    }

    /**
     * Uses two decimals, a comma separator and no thousands grouping, so 1234.5 becomes "1234,50".
     */
    private fun Double.fmt() = String.format(ptBrLocale, "%.2f", this)
}
