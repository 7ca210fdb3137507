/*
 * Runs the app's main screen state: it exposes Room-backed accounts, categories, subcategories and
 * transactions as StateFlows, and turns UI events into DAO writes followed by a status-banner
 * message. On creation it runs a fixed chain of one-time and repeatable data migrations, tracked
 * through SharedPreferences flags, which correct imported dates, institutions, card billing days
 * and paid flags. Statement import, backup export/restore and duplicate detection share the same
 * transaction fingerprint, the dedupHash, split on underscores. Duplicate scans read and write a
 * persisted set of pairs the user accepted. Most work runs in viewModelScope coroutines, so
 * results arrive after the public method returns.
 */
package com.lorrorel.app.ui

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.AppBackupData
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.ExpenseTaxonomy
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.SubcategoryEntity
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.BankNotificationParser
import com.lorrorel.app.domain.parser.StatementImporter
import com.lorrorel.app.ui.toggleCategoryHidden as toggleCategoryHiddenAction
import com.lorrorel.app.ui.toggleSubcategoryHidden as toggleSubcategoryHiddenAction
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * One chat bubble in the assistant conversation; isUser picks the side. Both id and timestamp
 * default to the clock at construction, and the welcome message overrides the id with 1.
 */
data class ChatMessage(
    val id: Long = System.currentTimeMillis(),
    val isUser: Boolean,
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
)

/**
 * Holds all screen state for the app. Several members are internal so that action classes and
 * extension functions in this package, which receive this instance, can reach the DAO, the locale
 * and the mutable flows directly.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One database instance serves every query here; every read and write in this class goes
     * through dao.
     */
    private val db = AppDatabase.getInstance(application)
    internal val dao = db.despesasDao()
    /**
     * Used to format money with a comma as the decimal sign, so 15.82 becomes "15,82", and for
     * case changes on Portuguese text. Some banners use Locale.US instead and show a dot.
     */
    internal val ptBrLocale = Locale.forLanguageTag("pt-BR")

    /**
     * Each list starts empty and fills when the database flow first emits, so observers can see an
     * empty list before the real data. WhileSubscribed(5000) keeps the query alive for five
     * seconds after the last collector leaves, which avoids restarting it on brief gaps such as a
     * configuration change.
     */
    val accounts: StateFlow<List<AccountEntity>> = dao.observeAccounts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val categories: StateFlow<List<CategoryEntity>> = dao.observeCategories().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val subcategories: StateFlow<List<SubcategoryEntity>> = dao.observeSubcategories().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val transactions: StateFlow<List<TransactionEntity>> = dao.observeTransactions().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Null means there is no banner to show. Each action overwrites it after its DAO call completes.
     */
    internal val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    internal val _geminiApiKey = MutableStateFlow("")
    val geminiApiKey: StateFlow<String> = _geminiApiKey.asStateFlow()

    /**
     * MFA starts enabled on every new instance; toggleMfa only changes this in-memory value and
     * the banner.
     */
    private val _mfaEnabled = MutableStateFlow(true)
    val mfaEnabled: StateFlow<Boolean> = _mfaEnabled.asStateFlow()

    internal val _isAiLoading = MutableStateFlow(false)
    val isAiLoading: StateFlow<Boolean> = _isAiLoading.asStateFlow()

    /**
     * Filled only by scanForDuplicates and cleared or filtered by the duplicate actions below.
     */
    internal val _duplicateCandidates = MutableStateFlow<List<DuplicateCandidatePair>>(emptyList())
    val duplicateCandidates = _duplicateCandidates.asStateFlow()

    /**
     * Ids of the transactions inserted by the last import (for undo flow).
     */
    private var lastImportedBatchIds = mutableListOf<Long>()
    /**
     * True only while lastImportedBatchIds holds ids from an import that has not been undone.
     */
    private val _canUndoLastImport = MutableStateFlow(false)
    val canUndoLastImport: StateFlow<Boolean> = _canUndoLastImport.asStateFlow()

    /**
     * The conversation starts with a single assistant greeting with id 1; askAiAssistant appends
     * user messages to this list.
     */
    internal val _chatMessages = MutableStateFlow(
        listOf(
            ChatMessage(
                id = 1L,
                isUser = false,
                text = "Olá! Sou seu Assistente Financeiro Pessoal.\n\nExperimente perguntar:\n• \"Quais são minhas contas mensais pendentes?\"\n• \"Relatório por tipo e subtipo\"\n• \"Como estão meus limites de gastos?\""
            )
        )
    )
    val chatMessages = _chatMessages.asStateFlow()

    /**
     * Order matters: defaults are seeded first, and credit card closing and due days are
     * aligned before imported dates are corrected, because the correction reads those account
     * fields. The duplicate scan runs last, so it sees the final dates.
     */
    init {
        viewModelScope.launch {
            // Seeding comes first because every later step reads accounts or categories that it
            // may create.
            AppDatabase.seedInitialData(dao)
            alignCreditCardCycles()
            migrateCategoriesAndExistingTransactions()
            fixImportedTransactionDates()
            // Runs after alignCreditCardCycles has realigned installment dates, because it derives
            // each charge's bill from the charge's timestamp.
            sanitizeCreditCardOpenTransactions()
            scanForDuplicates()
        }
    }

    // Maps legacy expense types to the current taxonomy and re-infers their category.
    private suspend fun migrateCategoriesAndExistingTransactions() {
        // Default categories must exist before inferCategoryIdFromType runs, or remapped
        // transactions could get no matching category.
        AppDatabase.ensureDefaultCategoriesAndSubcategories(dao)
        val txs = dao.getTransactionsList()
        // Only transactions whose mapped type differs from the stored one are kept, so a second
        // run finds nothing to change.
        val updates = txs.mapNotNull { tx ->
            val newType = ExpenseTaxonomy.mapLegacyType(tx.expenseType)
            if (newType != tx.expenseType) {
                // The category list is re-read for every changed transaction, so the first one
                // pays the cost of the query each time.
                val cats = dao.getCategoriesList()
                tx.copy(expenseType = newType, categoryId = BankNotificationParser.inferCategoryIdFromType(newType, cats))
            } else null
        }
        // Updates are written after the whole list is mapped, one DAO call per changed row.
        updates.forEach { dao.updateTransaction(it) }
    }

    fun addCategory(name: String, iconName: String, colorHex: Long) {
        viewModelScope.launch {
            // The work lives in an extension function in this package, which keeps this entry
            // point to a coroutine launch.
            runAddCategory(name, iconName, colorHex)
        }
    }

    fun addSubcategory(categoryId: Long, name: String) {
        viewModelScope.launch {
            // The action takes the name before the category id, the reverse of this method's
            // parameters.
            AddSubcategoryAction(name, categoryId, this@MainViewModel).run()
        }
    }

    fun toggleCategoryHidden(category: CategoryEntity) {
        viewModelScope.launch {
            // The import alias is needed: inside this class the bare name toggleCategoryHidden
            // resolves to this member itself, so the alias is what reaches the package-level
            // function.
            toggleCategoryHiddenAction(category)
        }
    }

    fun toggleSubcategoryHidden(subcategory: SubcategoryEntity) {
        viewModelScope.launch {
            toggleSubcategoryHiddenAction(subcategory)
        }
    }

    fun deleteCategory(category: CategoryEntity) {
        viewModelScope.launch {
            // The category is removed first and its subcategories by category id next;
            // transactions that point at the category are not changed in this method.
            dao.deleteCategory(category)
            dao.deleteSubcategoriesByCategoryId(category.id)
            _statusBanner.value = "Categoria '${category.name}' removida."
        }
    }

    fun deleteSubcategory(subcategory: SubcategoryEntity) {
        viewModelScope.launch {
            dao.deleteSubcategory(subcategory)
            _statusBanner.value = "Subcategoria '${subcategory.name}' removida."
        }
    }

    // Restores dates from the dedup key, moves Nubank CSV rows stored as Santander to the
    // Nubank account and rewrites Nubank statement descriptions and categories.
    private suspend fun fixImportedTransactionDates() {
        // Both lists are loaded once up front. Categories are also passed on to the reconciliation
        // step at the end, so that step does not query them again.
        val all = dao.getTransactionsList()
        val categories = dao.getCategoriesList()
        val toUpdate = mutableListOf<TransactionEntity>()
        for (tx in all) {
            // Only OFX and CSV imports carry a dedupHash with a date and an identifier, so manual
            // and notification entries are skipped.
            if (tx.source != TransactionSource.OFX_IMPORT && tx.source != TransactionSource.CSV_IMPORT) continue
            // For a hash such as "SANTANDER_<id>_20261110", parts[1] is the identifier and the
            // last part is the yyyyMMdd date.
            val parts = tx.dedupHash.split("_")
            val datePart = parts.lastOrNull()
            var updated = tx

            // The last part must be exactly eight digits before it is parsed; any other shape
            // leaves the stored date untouched.
            if (datePart != null && datePart.length == 8 && datePart.all { it.isDigit() }) {
                val correctMs = StatementImporter.parseOfxDateToMillis(datePart)
                val correctCal = Calendar.getInstance().apply { timeInMillis = correctMs }
                val currentCal = Calendar.getInstance().apply { timeInMillis = tx.timestamp }
                // The check compares only the calendar day, in the device's default time zone. A
                // row already on the right day keeps its stored time; otherwise both timestamp and
                // dueDate take the parsed value.
                val dateDiffers = correctCal.get(Calendar.MONTH) != currentCal.get(Calendar.MONTH) ||
                    correctCal.get(Calendar.YEAR) != currentCal.get(Calendar.YEAR) ||
                    correctCal.get(Calendar.DAY_OF_MONTH) != currentCal.get(Calendar.DAY_OF_MONTH)
                if (dateDiffers) {
                    updated = updated.copy(timestamp = correctMs, dueDate = correctMs)
                }
            }

            // A long hex identifier marks a row that came from a Nubank CSV
            val identifier = parts.getOrNull(1) ?: ""
            // The identifier must be at least 28 hex digits, in either case; shorter or non-hex
            // identifiers never trigger the account move.
            val isLongHash = identifier.length >= 28 && identifier.all { c ->
                c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
            }

            // Only CSV rows stored under SANTANDER with such an identifier are moved, and only if
            // an account with institution NUBANK exists. Otherwise the row is left as it is.
            if (tx.source == TransactionSource.CSV_IMPORT && tx.institution == Institution.SANTANDER && isLongHash) {
                val allAccounts = dao.getAccountsList()
                val nubankAccount = allAccounts.find { it.institution == Institution.NUBANK }
                if (nubankAccount != null) {
                    // "SANTANDER_abc_20261110" becomes "NUBANK_EXPENSE_abc_20261110" for an
                    // expense, keeping the rest of the key so the date part stays last.
                    val syntheticTxId = tx.dedupHash.removePrefix("SANTANDER_")
                    val newDedup = "NUBANK_${tx.type.name}_${syntheticTxId}"
                    updated = updated.copy(dedupHash = newDedup, accountId = nubankAccount.id, institution = Institution.NUBANK)
                }
            }

            // This test reads updated, not tx, so a row moved to NUBANK just above is rewritten in
            // the same pass.
            if (updated.source == TransactionSource.CSV_IMPORT && updated.institution == Institution.NUBANK) {
                // Labels are stripped from the stored description before the tests. Rewritten
                // descriptions that read "[Extrato] Pix:", "Débito:" or "Entrada:" no longer start
                // with a transfer prefix, so later runs leave them alone.
                val desc = tx.description.removePrefix("[Extrato] ").removePrefix("[CSV] ").trim()
                val isTransfer = desc.startsWith("Transferência", ignoreCase = true) ||
                    desc.startsWith("Compra no débito", ignoreCase = true) ||
                    desc.startsWith("Valor adicionado", ignoreCase = true) ||
                    desc.startsWith("Estorno", ignoreCase = true)

                // Both a " - " separator and one of the four prefixes are required, so
                // descriptions without a merchant segment are not rewritten.
                if (desc.contains(" - ") && isTransfer) {
                    val merchantPart = StatementImporter.cleanMemoToMerchant(desc)
                    // Income is tested first, so an incoming Pix is labelled "Entrada" rather than
                    // "Pix".
                    val newDesc = when {
                        tx.type == TransactionType.INCOME -> "[Extrato] Entrada: $merchantPart"
                        tx.paymentMethod == PaymentMethod.PIX -> "[Extrato] Pix: $merchantPart"
                        tx.paymentMethod == PaymentMethod.DEBIT -> "[Extrato] Débito: $merchantPart"
                        else -> "[Extrato] $merchantPart"
                    }

                    // Income rows get their subtype from keywords in the lower-cased text, in this
                    // order: refund and Pix-on-credit words first, then a fixed name, then any
                    // "pix", with "Transferência Recebida" as the fallback.
                    val (newType, newSubtype) = if (tx.type == TransactionType.INCOME) {
                        val lower = desc.lowercase(ptBrLocale)
                        when {
                            lower.contains("estorno") || lower.contains("pix no crédito") ->
                                "Renda" to "Reembolso Recebido"
                            // The fixed name is tested before the generic "pix" check, so such
                            // transfers count as received transfers even when the text mentions
                            // Pix.
                            lower.contains("joana pereira") -> "Renda" to "Transferência Recebida"
                            lower.contains("pix") -> "Renda" to "Pix Recebido"
                            else -> "Renda" to "Transferência Recebida"
                        }
                    } else {
                        // Expense rows that mention the same fixed name are filed as transfers
                        // between the user's own accounts instead of being inferred.
                        if (desc.contains("Joana Pereira", ignoreCase = true)) {
                            "Serviços Financeiros e Bancários" to "Transferência entre Contas Próprias"
                        } else {
                            val inferred = BankNotificationParser.inferTypeAndSubtype(merchantPart, desc, tx.type, tx.paymentMethod)
                            // When inference falls back to the generic leisure "Outros" pair for a
                            // Pix payment, the row is refiled as a Pix sent to a third party.
                            if (inferred.first == "Compras e Lazer" && inferred.second == "Outros" &&
                                tx.paymentMethod == PaymentMethod.PIX) {
                                "Serviços Financeiros e Bancários" to "Pix Enviado / Transferência p/ Terceiros"
                            } else {
                                inferred
                            }
                        }
                    }

                    // The category follows the new type, so type and category stay consistent
                    // after the rewrite.
                    val newCategoryId = BankNotificationParser.inferCategoryIdFromType(newType, categories)
                    val newMerchant = merchantPart.uppercase(ptBrLocale)
                    updated = updated.copy(
                        description = newDesc,
                        merchant = newMerchant,
                        categoryId = newCategoryId,
                        expenseType = newType,
                        expenseSubtype = newSubtype,
                    )
                }
            }

            // Data-class equality compares every field, so rows with no actual change cause no DAO
            // write.
            if (updated != tx) toUpdate.add(updated)
        }
        for (t in toUpdate) {
            dao.updateTransaction(t)
        }
        // Runs after the updates above are written, so it sees the moved and rewritten NUBANK rows
        // when it reads transactions again.
        reconcileNubankNovemberCsvIfPresent(categories)
    }

    /**
     * Se o CSV de novembro do Nubank foi importado, recria os envios Pix que faltam no extrato
     * e, com o saldo da conta zerado, grava 56,04. Executa uma única vez.
     */
    private suspend fun reconcileNubankNovemberCsvIfPresent(categories: List<CategoryEntity>) {
        // Uses the same migrations store as alignCreditCardCycles. The flag is written only at the
        // end of this method, so each early return lets the check run again on the next start.
        val migPrefs = getApplication<Application>().getSharedPreferences("despesas_migrations", Context.MODE_PRIVATE)
        val key = "nubank_nov_csv_reconciled_v1"
        if (migPrefs.getBoolean(key, false)) return

        val txs = dao.getTransactionsList()
        // The presence of this marker in a NUBANK dedupHash is the only test for whether the file
        // was imported.
        val hasNovemberCsvFile = txs.any {
            it.institution == Institution.NUBANK && it.dedupHash.contains("6b03aa90", ignoreCase = true)
        }
        if (!hasNovemberCsvFile) return

        // Without a NUBANK account the method returns before writing the flag, so it retries on a
        // later start.
        val nuAccount = dao.getAccountsList().find { it.institution == Institution.NUBANK } ?: return

        // A local class keeps these fixed records private to this method.
        data class MissingPixNoCreditoSpec(
            val dateStr: String,
            val amount: Double,
            val uuid: String,
            val rawMemo: String
        )

        val missing = listOf(
            MissingPixNoCreditoSpec("20261110", 5.0, "6af2f07a8e624e38ad22aadf150a8100", "Transferência enviada pelo Pix - FULANO DE TAL - •••.000.000-•• - BCO BRADESCO S.A. (0237) Agência: 0001 Conta: 0000000-0"),
            MissingPixNoCreditoSpec("20261114", 100.0, "6af88bf72e574bb29d3277dfc8351b4f", "Transferência enviada pelo Pix - BELTRANO DE TAL - •••.000.000-•• - PICPAY (0380) Agência: 1 Conta: 00000000-0"),
            MissingPixNoCreditoSpec("20261117", 15.82, "6afc643a8a6c4d88898528a84d6a042f", "Transferência enviada pelo Pix - 99 FOOD - 60.112.920/0001-23 - BANCO BTG PACTUAL S.A. (0208) Agência: 30 Conta: 906046-0"),
            MissingPixNoCreditoSpec("20261118", 10.00, "6afdda6d825442edb4ad229429dcd24a", "Transferência enviada pelo Pix - CICRANA DE TAL - •••.000.000-•• - BCO DO BRASIL S.A. (0001) Agência: 0001 Conta: 000000-0")
        )

        for (spec in missing) {
            /**
             * 28 characters is the same identifier length that importStatementText compares, so an
             * existing imported row for the same transfer is recognised.
             */
            val uuidSlice = spec.uuid.take(28)
            /**
             * A row counts as already present when it is a NUBANK expense within one cent of the
             * amount whose hash contains the identifier slice in any case; any such row stops the
             * insert.
             */
            val exists = txs.any {
                it.institution == Institution.NUBANK &&
                    it.type == TransactionType.EXPENSE &&
                    kotlin.math.abs(it.amount - spec.amount) < 0.01 &&
                    it.dedupHash.contains(uuidSlice, ignoreCase = true)
            }
            if (exists) continue

            val cleanDesc = StatementImporter.cleanMemoToMerchant(spec.rawMemo)
            val inferred = BankNotificationParser.inferTypeAndSubtype(cleanDesc, spec.rawMemo, TransactionType.EXPENSE, PaymentMethod.PIX)
            /**
             * The same Pix fallback remap as in fixImportedTransactionDates, so inserted rows
             * match rewritten ones.
             */
            val (finalType, finalSubtype) = if (inferred.first == "Compras e Lazer" && inferred.second == "Outros") {
                "Serviços Financeiros e Bancários" to "Pix Enviado / Transferência p/ Terceiros"
            } else {
                inferred
            }

            val categoryId = BankNotificationParser.inferCategoryIdFromType(finalType, categories)
            val date = StatementImporter.parseOfxDateToMillis(spec.dateStr)
            /**
             * For an amount of 5.0 and date "20261110" the hash ends in "_5.00_20261110".
             * Locale.US keeps the dot, the hash has five parts, and the date stays last for
             * fixImportedTransactionDates.
             */
            val dedupHash = "NUBANK_EXPENSE_${spec.uuid}_${String.format(Locale.US, "%.2f", spec.amount)}_${spec.dateStr}"

            dao.insertTransaction(
                TransactionEntity(
                    accountId = nuAccount.id,
                    categoryId = categoryId,
                    institution = Institution.NUBANK,
                    description = "[Extrato] Pix: $cleanDesc",
                    merchant = cleanDesc.uppercase(ptBrLocale),
                    amount = spec.amount,
                    type = TransactionType.EXPENSE,
                    paymentMethod = PaymentMethod.PIX,
                    expenseType = finalType,
                    expenseSubtype = finalSubtype,
                    timestamp = date,
                    dueDate = date,
                    isPaid = true,
                    source = TransactionSource.CSV_IMPORT,
                    dedupHash = dedupHash
                )
            )
        }

        // Saldo zerado: grava o saldo esperado após os envios.
        if (kotlin.math.abs(nuAccount.balance) < 0.01) {
            dao.updateAccount(nuAccount.copy(balance = 56.04))
        }
        // Reached only after every missing record was checked or inserted, which marks the
        // reconciliation done for good.
        migPrefs.edit().putBoolean(key, true).apply()
    }

    private suspend fun alignCreditCardCycles() {
        // The Itaú conversion flag lives in the same migrations store as the NUBANK reconciliation
        // flag.
        val migPrefs = getApplication<Application>().getSharedPreferences("despesas_migrations", Context.MODE_PRIVATE)
        // Read once before the loop, so every ITAU card in this run is converted even though the
        // flag is written afterwards.
        val alreadyItauToChecking = migPrefs.getBoolean("itau_to_checking_v1", false)
        dao.getAccountsList().forEach { acc ->
            when {
                // Converte, uma única vez, cartão Itaú em conta corrente.
                !alreadyItauToChecking && acc.institution == Institution.ITAU && acc.type == AccountType.CREDIT_CARD -> {
                    // The name is shortened only when it contains "Itaúcard"; any other custom
                    // name is kept. The invoice is zeroed because checking accounts carry none.
                    dao.updateAccount(
                        acc.copy(
                            type = AccountType.CHECKING,
                            name = if (acc.name.contains("Itaúcard", ignoreCase = true)) "Itaú" else acc.name,
                            currentInvoice = 0.0
                        )
                    )
                }

                // Any non-card account with a positive invoice is zeroed on every start, which
                // also covers accounts converted on an earlier run.
                acc.type != AccountType.CREDIT_CARD -> {
                    if (acc.currentInvoice > 0.0) {
                        dao.updateAccount(acc.copy(currentInvoice = 0.0))
                    }
                }

                else -> {
                    // Cards of these two institutions are forced to fixed closing and due days,
                    // 27/3 and 30/7; cards of other institutions keep their stored days.
                    val fixed = when {
                        acc.institution == Institution.NUBANK && (acc.closingDay != 27 || acc.dueDay != 3) ->
                            acc.copy(closingDay = 27, dueDay = 3)
                        acc.institution == Institution.SANTANDER && (acc.closingDay != 30 || acc.dueDay != 7) ->
                            acc.copy(closingDay = 30, dueDay = 7)
                        else -> acc
                    }
                    if (fixed != acc) dao.updateAccount(fixed)
                }
            }
        }
        // Written even when no ITAU card existed, so the conversion never runs later on an account
        // added afterwards.
        if (!alreadyItauToChecking) {
            migPrefs.edit().putBoolean("itau_to_checking_v1", true).apply()
        }
        // Chained here so installment dates are realigned with the closing days just fixed.
        realignCreditCardInstallmentsAndCurrentInvoices()
    }

    fun clearBanner() { 
        _statusBanner.value = null 
    }

    fun setGeminiKey(key: String) { 
        _geminiApiKey.value = key 
        _statusBanner.value = "Chave da API Gemini salva!"
    }

    fun toggleMfa(enabled: Boolean) { 
        _mfaEnabled.value = enabled
        _statusBanner.value = if (enabled) "Autenticação Multifator (MFA TOTP) ativada!" 
                              else "Autenticação Multifator (MFA) desativada."
    }

    // --- Realign installments ---
    private suspend fun realignCreditCardInstallmentsAndCurrentInvoices() {
        // Accounts are re-read so the closing and due days written by alignCreditCardCycles are
        // used.
        val accounts = dao.getAccountsList()
        // Only the first NUBANK credit-card account is handled; without one the method does
        // nothing.
        val nubankAccount = accounts.find { it.institution == Institution.NUBANK && it.type == AccountType.CREDIT_CARD } ?: return
        val transactions = dao.getTransactionsList()
        // Groups include rows linked to the card by id or by institution, paid by credit, with
        // more than one installment and a non-blank group id.
        val recurringGroups = transactions.filter { (it.accountId == nubankAccount.id || it.institution == Institution.NUBANK) && it.paymentMethod == PaymentMethod.CREDIT && it.installmentTotal > 1 && !it.recurringGroupId.isNullOrBlank()
        }.groupBy { it.recurringGroupId!! }

        recurringGroups.forEach { (_, items) ->
            val sorted = items.sortedBy { it.timestamp }
            // The earliest installment in a group sets the base day and month for the whole
            // series.
            val firstItem = sorted.firstOrNull() ?: return@forEach
            val baseCal = Calendar.getInstance().apply { timeInMillis = firstItem.timestamp }
            
            // The base day is read in the device's default time zone and compared with the card's
            // closing day.
            val day = baseCal.get(Calendar.DAY_OF_MONTH)
            val closingDay = nubankAccount.closingDay
            
            // Purchases made on or after the closing day keep the same day in each following month
            if (day >= closingDay) {
                // Groups whose first purchase falls before the closing day are left untouched.
                sorted.forEach { item ->
                    val installmentNum = item.installmentCurrent
                    val calTarget = baseCal.clone() as Calendar
                    // Installment n is placed n-1 months after the base, so installment 1 keeps
                    // the base month.
                    calTarget.add(Calendar.MONTH, installmentNum - 1)
                    
                    val maxDay = calTarget.getActualMaximum(Calendar.DAY_OF_MONTH)
                    // For a series starting on 31 January, installment 2 lands on 28 February in a
                    // common year, because the day is capped at the month's length.
                    calTarget.set(Calendar.DAY_OF_MONTH, day.coerceAtMost(maxDay))
                    
                    val itemCal = Calendar.getInstance().apply { timeInMillis = item.timestamp }
                    
                    // Only installments whose calendar day differs from the target are written,
                    // keeping their timestamp and dueDate equal.
                    if (itemCal.get(Calendar.MONTH) != calTarget.get(Calendar.MONTH) ||
                        itemCal.get(Calendar.YEAR) != calTarget.get(Calendar.YEAR) ||
                        itemCal.get(Calendar.DAY_OF_MONTH) != calTarget.get(Calendar.DAY_OF_MONTH)) {
                        
                        val updated = item.copy(timestamp = calTarget.timeInMillis, dueDate = calTarget.timeInMillis)
                        dao.updateTransaction(updated)
                    }
                }
            }
        }
        
        // Rebalance the stored current invoice against the open items of the active bill
        val activeDueCal = CreditCardBillingCycle.getActiveDueCalendar(nubankAccount.closingDay, nubankAccount.dueDay)
        // Month and year of the bill currently open for the card.
        val monthTarget = activeDueCal.get(Calendar.MONTH)
        val yearTarget = activeDueCal.get(Calendar.YEAR)
        
        val openItems = transactions.filter { (it.accountId == nubankAccount.id || it.institution == Institution.NUBANK) && it.paymentMethod == PaymentMethod.CREDIT && it.type == TransactionType.EXPENSE && !it.isPaid
        }
        
        // Open charges whose computed bill is the active one; their sum is the expected invoice
        // floor.
        val billItems = openItems.filter { item ->
            val (m, y) = CreditCardBillingCycle.calculateInvoiceForPurchase(item.timestamp, nubankAccount.closingDay, nubankAccount.dueDay)
            m == monthTarget && y == yearTarget
        }
        
        val billTotal = billItems.sumOf { it.amount }
        
        val currCal = Calendar.getInstance()
        // Open charges dated this calendar month on or after the closing day.
        val currItems = openItems.filter { item ->
            val cal = Calendar.getInstance().apply { timeInMillis = item.timestamp }
            cal.get(Calendar.YEAR) == currCal.get(Calendar.YEAR) &&
            cal.get(Calendar.MONTH) == currCal.get(Calendar.MONTH) &&
            cal.get(Calendar.DAY_OF_MONTH) >= nubankAccount.closingDay
        }
        val currTotal = currItems.sumOf { it.amount }
        
        // Example: a stored invoice of 500, bill items of 300 and current-month items of 120 give
        // 380. Current-month items of 250 would give 250, which is lifted to the floor of 300.
        if (billTotal > 0 && nubankAccount.currentInvoice > billTotal && currTotal > 0) {
            val balancedValue = (nubankAccount.currentInvoice - currTotal).coerceAtLeast(billTotal)
            dao.updateAccount(nubankAccount.copy(currentInvoice = balancedValue))
        }
    }

    // --- Reopen paid card transactions whose invoice has not closed yet ---
    private suspend fun sanitizeCreditCardOpenTransactions() {
        // Without any credit-card account there is nothing to reopen.
        val accounts = dao.getAccountsList()
        val creditCardAccounts = accounts.filter { it.type == AccountType.CREDIT_CARD }
        if (creditCardAccounts.isEmpty()) return
        
        val transactions = dao.getTransactionsList()
        val transactionsToUpdate = mutableListOf<TransactionEntity>()
        val nowCal = Calendar.getInstance()
        
        transactions.forEach { t ->
            if (t.type == TransactionType.EXPENSE && t.paymentMethod == PaymentMethod.CREDIT) {
                // The first card matching by account id or by institution is used; credit charges
                // with no matching card are skipped.
                val acc = creditCardAccounts.find { it.id == t.accountId || it.institution == t.institution } ?: return@forEach
                val (billM, billY) = CreditCardBillingCycle.calculateInvoiceForPurchase(t.timestamp, acc.closingDay, acc.dueDay)
                val billInfo = CreditCardBillingCycle.getInvoiceInfo(billM, billY, acc.closingDay, acc.dueDay)
                
                // The cutoff is 23:59:59 on the closing day of the month in which the charge's
                // bill closes.
                val cutoffCal = Calendar.getInstance().apply {
                    set(billInfo.closeYear, billInfo.closeMonth, acc.closingDay.coerceIn(1, this.getActualMaximum(Calendar.DAY_OF_MONTH)), 23, 59, 59)
                }
                
                // Paid charges whose bill has not closed yet are set back to unpaid; unpaid ones
                // are never changed here.
                if (nowCal.before(cutoffCal) && t.isPaid) {
                    transactionsToUpdate.add(t.copy(isPaid = false))
                }
            }
        }
        
        transactionsToUpdate.forEach { dao.updateTransaction(it) }
    }

    /**
     * Returns the adjusted copy without saving it; callers persist it with dao.updateAccount.
     */
    fun applyExpenseToAccount(account: AccountEntity, amount: Double): AccountEntity {
        return account.applyExpense(amount)
    }

    fun applyIncomeToAccount(account: AccountEntity, amount: Double): AccountEntity {
        return account.applyIncome(amount)
    }

    /**
     * Every optional parameter defaults to the account's current value, so callers pass only the
     * fields that change; name and balance are always replaced.
     */
    fun updateAccountDetails(
        account: AccountEntity,
        newName: String,
        newBalance: Double,
        newInvoice: Double = account.currentInvoice,
        newDueDay: Int = account.dueDay,
        newClosingDay: Int = account.closingDay,
        newCreditLimit: Double = account.creditLimit,
        newInstitution: Institution = account.institution,
        includeInOverallBalance: Boolean = account.includeInOverallBalance,
        newOverdraftLimit: Double = account.overdraftLimit,
        newOverdraftUsed: Double = account.overdraftUsed
    ) {
        viewModelScope.launch {
            val updated = account.copy(
                name = newName,
                institution = newInstitution,
                currentInvoice = newInvoice,
                dueDay = newDueDay,
                closingDay = newClosingDay,
                creditLimit = newCreditLimit,
                balance = newBalance,
                includeInOverallBalance = includeInOverallBalance,
                overdraftLimit = newOverdraftLimit,
                overdraftUsed = newOverdraftUsed
            )
            dao.updateAccount(updated)

            _statusBanner.value = "Conta '$newName' atualizada!"
        }
    }

    // Toggle Include In Overall Balance
    fun toggleAccountIncludeInBalance(account: AccountEntity, include: Boolean) {
        viewModelScope.launch {
            // Only the flag changes; the rest of the passed account object is written back as
            // given.
            dao.updateAccount(account.copy(includeInOverallBalance = include))
            _statusBanner.value = "Conta '${account.name}' ${if (include) "somada ao saldo total." else "não será somada ao saldo total."}"
        }
    }

    // Delete Account
    fun deleteAccount(account: AccountEntity) {
        viewModelScope.launch {
            // Only the account row is deleted in this method; its transactions are not touched
            // here.
            dao.deleteAccount(account)

            _statusBanner.value = "Conta '${account.name}' removida com sucesso!"
        }
    }

    // Disable Credit Card Feature (Turn into standard account)
    fun disableCreditCardOnAccount(account: AccountEntity) {
        viewModelScope.launch {
            // Closing and due days are kept; only the type, limit and invoice change.
            val updated = account.copy(
                type = AccountType.CHECKING,
                creditLimit = 0.0,
                currentInvoice = 0.0
            )
            dao.updateAccount(updated)
            _statusBanner.value = "Função cartão de crédito removida de '${account.name}' (mantida como conta corrente)."
        }
    }

    // Add a new account
    fun addNewAccount(name: String, institution: Institution, type: AccountType, initialBalance: Double, dueDay: Int, closingDay: Int = 1, creditLimit: Double = 0.0) {
        viewModelScope.launch {
            // The name is trimmed and falls back to the institution's display name when blank.
            // Days are clamped to 1–31, so 0 becomes 1 and 40 becomes 31, and a negative limit
            // becomes 0.
            val account = AccountEntity(
                institution = institution,
                name = name.trim().ifBlank { institution.displayName },
                type = type,
                balance = initialBalance,
                creditLimit = creditLimit.coerceAtLeast(0.0),
                closingDay = closingDay.coerceIn(1, 31),
                dueDay = dueDay.coerceIn(1, 31)
            )
            dao.insertAccount(account)

            // The banner applies the same blank fallback to the untrimmed name.
            _statusBanner.value = "Nova conta '${name.ifBlank { institution.displayName }}' adicionada!"
        }
    }

    // Update transaction linked account (Transfer between accounts)
    fun linkTransferOriginAccount(tx: TransactionEntity, originAccount: AccountEntity) {
        viewModelScope.launch {
            // Apply the transaction amount as an expense on the origin account
            val updatedOriginAcc = dao.getAccountById(originAccount.id) ?: originAccount
            val finalAcc = updatedOriginAcc.applyExpense(tx.amount)
            dao.updateAccount(finalAcc)

            // Modify original destination (incoming transfer credit)
            val updatedDest = tx.copy(
                type = TransactionType.TRANSFER,
                expenseType = "Financeiro & Outros",
                expenseSubtype = "Transferência entre Contas",
                description = "Transferência: ${updatedOriginAcc.name} -> ${tx.institution.displayName}"
            )
            // The transaction keeps its amount, account and institution and is relabelled as a
            // transfer; no account other than the origin is changed here.
            dao.updateTransaction(updatedDest)

            // The overdraft wording is used only when the origin has an overdraft limit and some
            // of it is in use after the expense.
            val actionText = if (finalAcc.overdraftLimit > 0 && finalAcc.overdraftUsed > 0) {
                "debitado do limite extra de ${updatedOriginAcc.name} (Usado: -R$ ${String.format(ptBrLocale, "%.2f", finalAcc.overdraftUsed)})"
            } else {
                "debitado de ${updatedOriginAcc.name}"
            }

            _statusBanner.value = "⇄ Vinculado! R$ ${String.format(ptBrLocale, "%.2f", tx.amount)} $actionText."
        }
    }

    fun addCompleteTransaction(
        title: String,
        rawAmount: Double,
        transactionType: TransactionType,
        isVariableAmount: Boolean,
        launchMode: LaunchMode,
        occurrencesCount: Int,
        frequency: RecurrenceFrequency,
        useInstallmentValue: Boolean,
        baseDateMillis: Long,
        dueDayOfMonth: Int,
        expenseType: String,
        expenseSubtype: String,
        selectedAccount: AccountEntity?,
        alreadyPaidFirst: Boolean,
        paymentMethod: PaymentMethod = PaymentMethod.DEBIT
    ) {
        viewModelScope.launch {
            // The helper's argument order differs from this method's parameter order, so any
            // change to either signature must match positions, not names.
            runAddCompleteTransaction(
                selectedAccount,
                expenseType,
                launchMode,
                occurrencesCount,
                useInstallmentValue,
                rawAmount,
                dueDayOfMonth,
                title,
                paymentMethod,
                alreadyPaidFirst,
                transactionType,
                expenseSubtype,
                isVariableAmount,
                baseDateMillis,
                frequency,
            )
        }
    }

    fun updateTransactionDetails(
        tx: TransactionEntity,
        newTitle: String,
        newAmount: Double,
        newTransactionType: TransactionType,
        newIsVariableAmount: Boolean,
        newBaseDateMillis: Long,
        newExpenseType: String,
        newExpenseSubtype: String,
        newSelectedAccount: AccountEntity?,
        newIsPaid: Boolean,
        newPaymentMethod: PaymentMethod = tx.paymentMethod
    ) {
        viewModelScope.launch {
            // As with addCompleteTransaction, arguments are passed in the helper's order, not in
            // this method's order.
            updateTransactionDetailsSuspend(
                newAmount,
                tx,
                newTitle,
                newSelectedAccount,
                newIsPaid,
                newTransactionType,
                newPaymentMethod,
                newExpenseType,
                newExpenseSubtype,
                newIsVariableAmount,
                newBaseDateMillis,
            )
        }
    }

    fun performTransferBetweenAccounts(
        fromAccount: AccountEntity,
        toAccount: AccountEntity,
        amount: Double
    ) {
        // Both balances are computed from the account objects passed in, not re-read, so stale
        // objects would overwrite newer stored values.
        viewModelScope.launch {
            // 1. Debit the source account
            val updatedFromAccount = applyExpenseToAccount(fromAccount, amount)
            
            // 2. Credit the destination account
            val updatedToAccount = applyIncomeToAccount(toAccount, amount)
            
            // Persist both accounts
            dao.updateAccount(updatedFromAccount)
            // Accounts are saved before the transfer record is inserted. The record is linked to
            // the destination account, and its dedupHash is unique per millisecond.
            dao.updateAccount(updatedToAccount)
            
            // 3. Record the transfer in the transaction history
            dao.insertTransaction(
                TransactionEntity(
                    id = 0L,
                    accountId = toAccount.id, // Linked to the destination account
                    categoryId = 8L,
                    institution = toAccount.institution,
                    description = "Transferência: ${fromAccount.name} -> ${toAccount.name}",
                    merchant = fromAccount.name.uppercase(ptBrLocale),
                    amount = amount,
                    type = TransactionType.TRANSFER,
                    paymentMethod = PaymentMethod.PIX,
                    expenseType = "Financeiro & Outros",
                    expenseSubtype = "Transferência entre Contas",
                    isPaid = true,
                    source = TransactionSource.MANUAL,
                    dedupHash = "TRANSFER_" + System.currentTimeMillis()
                )
            )
            
            _statusBanner.value = "Transferência de R$ ${String.format(ptBrLocale, "%.2f", amount)} (${fromAccount.name} -> ${toAccount.name}) realizada!"
        }
    }

    /**
     * Paga uma conta: soma o valor à fatura (cartão de crédito) ou aplica-o ao saldo da conta,
     * e marca a transação como paga.
     */
    fun markBillAsPaid(tx: TransactionEntity, finalPaidAmount: Double = tx.amount) {
        viewModelScope.launch {
            // Falls back to the first account of the transaction's institution when the linked
            // account id finds nothing.
            val acc = dao.getAccountById(tx.accountId) ?: dao.getAccountByInstitution(tx.institution)
            // An already paid transaction, or one with no account, does not move any balance or
            // invoice.
            if (!tx.isPaid && acc != null) {
                // Credit expenses on a card raise its invoice, other expenses are debited, income
                // is credited, and transfers leave the account unchanged.
                val updatedAcc = when {
                    tx.type == TransactionType.EXPENSE && 
                    tx.paymentMethod == PaymentMethod.CREDIT && 
                    acc.type == AccountType.CREDIT_CARD -> {
                        acc.copy(currentInvoice = acc.currentInvoice + finalPaidAmount)
                    }
                    tx.type == TransactionType.EXPENSE -> {
                        applyExpenseToAccount(acc, finalPaidAmount)
                    }
                    tx.type == TransactionType.INCOME -> {
                        applyIncomeToAccount(acc, finalPaidAmount)
                    }
                    else -> acc
                }
                dao.updateAccount(updatedAcc)
            }
            // The transaction is marked paid with the final amount even when no account was
            // adjusted above.
            dao.setTransactionPaidWithAmount(tx.id, true, finalPaidAmount)
            // The banner is chosen by payment method alone, and names the default card text when
            // no account was found.
            _statusBanner.value = if (tx.paymentMethod == PaymentMethod.CREDIT) {
                "'${tx.description}' (R$ ${String.format(ptBrLocale, "%.2f", finalPaidAmount)}) somada à fatura de ${acc?.name ?: "seu cartão"}!"
            } else {
                "'${tx.description}' paga (R$ ${String.format(ptBrLocale, "%.2f", finalPaidAmount)}) e descontada da conta!"
            }
        }
    }

    fun deleteTransaction(tx: TransactionEntity) {
        viewModelScope.launch {
            deleteTransactionWithBalance(tx)
        }
    }

    fun deleteTransactionGroup(tx: TransactionEntity) {
        viewModelScope.launch {
            deleteTransactionGroupWithBalance(tx)
        }
    }

    fun deletePendingInstallments(tx: TransactionEntity) {
        viewModelScope.launch {
            DeletePendingInstallmentsAction(tx, this@MainViewModel).run()
        }
    }

    // Operações
    /**
     * Quita todas as parcelas pendentes de uma série recorrente, marcando-as como pagas
     * na data atual e acrescentando "(Quitado)" à descrição.
     * Aplica opcionalmente um valor final com desconto, dividido igualmente entre as parcelas,
     * e lança cada parcela na conta vinculada.
     */
    fun payRemainingInstallments(groupId: String, finalDiscountedAmount: Double?) {
        viewModelScope.launch {
            val allTx = dao.getTransactionsList()
            // Busca todas as transações pendentes vinculadas a esta série
            val pendingTx = allTx.filter { it.recurringGroupId == groupId && !it.isPaid }
            // A group with nothing pending only shows a banner; no row is touched.
            if (pendingTx.isEmpty()) {
                _statusBanner.value = "Todas as parcelas desta série já estão pagas."
                return@launch
            }

            val totalCount = pendingTx.size
            val originalTotalAmount = pendingTx.sumOf { it.amount }
            // Three pending installments totalling 300 with a discounted total of 240 are each
            // stored as 80; with no discount each becomes 100.
            val finalAmountToPay = finalDiscountedAmount ?: originalTotalAmount

            // Divide o valor final quitado igualmente entre as parcelas pendentes
            val paidInstallmentAmount = finalAmountToPay / totalCount

            val now = System.currentTimeMillis()

            for (tx in pendingTx) {
                // Any trailing "(Quitado)" is stripped first, so repeated settlements never stack
                // the suffix.
                val updatedTx = tx.copy(
                    description = tx.description.replace(Regex("\\s*\\(Quitado\\)$"), "") + " (Quitado)",
                    amount = paidInstallmentAmount,
                    timestamp = now,
                    dueDate = now,
                    isPaid = true
                )
                dao.updateTransaction(updatedTx)

                // Lança o valor na conta vinculada (ou na conta da instituição)
                val account = dao.getAccountById(updatedTx.accountId)
                    ?: dao.getAccountByInstitution(updatedTx.institution)

                // The account is looked up again for each installment, so successive installments
                // add to the values saved by the previous iteration.
                account?.let { acc ->
                    val updatedAcc = when {
                        // Credit installments on a card raise its invoice, other expenses are
                        // debited, and any other type leaves the account as it is.
                        updatedTx.paymentMethod == PaymentMethod.CREDIT && acc.type == AccountType.CREDIT_CARD -> {
                            acc.copy(currentInvoice = acc.currentInvoice + updatedTx.amount)
                        }
                        updatedTx.type == TransactionType.EXPENSE -> {
                            applyExpenseToAccount(acc, updatedTx.amount)
                        }
                        else -> acc
                    }
                    dao.updateAccount(updatedAcc)
                }
            }

            // The savings text appears only for a discount below the original total; a higher
            // final amount shows no savings text.
            val savingsMsg = if (finalDiscountedAmount != null && finalDiscountedAmount < originalTotalAmount) {
                " com desconto (de R$ ${String.format(Locale.US, "%.2f", originalTotalAmount)} por R$ ${String.format(Locale.US, "%.2f", finalDiscountedAmount)})"
            } else ""

            _statusBanner.value = "$totalCount parcelas restantes foram quitadas com sucesso$savingsMsg!"
        }
    }

    /**
     * Pagamento de Fatura do Cartão de Crédito a partir de uma conta corrente/poupança.
     * Utiliza o fator parcial para manter ou zerar o saldo da fatura do cartão e debitar a conta de origem.
     */
    fun payCreditCardInvoice(
        cardAccount: AccountEntity,
        sourceAccount: AccountEntity,
        amountToPay: Double,
        invoiceTransactions: List<TransactionEntity>
    ) {
        viewModelScope.launch {
            // The invoice is taken from the passed card object, not re-read from the database.
            val totalInvoiceAmount = cardAccount.currentInvoice
            
            // 1. Debita a conta de origem
            val updatedSourceAcc = applyExpenseToAccount(sourceAccount, amountToPay)
            dao.updateAccount(updatedSourceAcc)

            // 2. Atualiza o valor pendente total da fatura no plástico
            val newInvoice = maxOf(0.0, totalInvoiceAmount - amountToPay)
            // Paying 400 on an invoice of 1000 leaves 600 and gives 0.4. An invoice of 0 gives
            // 1.0, and overpaying 1200 gives 1.2 with the invoice floored at 0.
            val pctPaid = if (totalInvoiceAmount > 0) (amountToPay / totalInvoiceAmount) else 1.0

            dao.updateAccount(cardAccount.copy(currentInvoice = newInvoice))

            // 3. Baixa individualmente todos os gastos pendentes desta fatura do cartão
            invoiceTransactions.forEach { t ->
                val tPaid = t.copy(
                    isPaid = true,
                    amount = if (pctPaid < 1.0) t.amount * pctPaid else t.amount,
                    timestamp = System.currentTimeMillis()
                )
                // Under partial payment each charge is stored at its share, so 0.4 turns 50 into
                // 20. At 1.0 or above amounts are kept. Every listed charge is marked paid and
                // re-dated to now.
                dao.updateTransaction(tPaid)
            }

            val pctStr = String.format(Locale.US, "%.1f", pctPaid * 100)
            // Any ratio of 1.0 or more, including overpayment, reports a full settlement.
            _statusBanner.value = if (pctPaid >= 1.0) {
                "Fatura do cartão ${cardAccount.institution} quitada com sucesso, debitada da conta ${sourceAccount.institution}!"
            } else {
                "Pagamento parcial de $pctStr% da fatura do cartão ${cardAccount.institution} debitado da conta ${sourceAccount.institution}!"
            }
        }
    }

    // UTILITÁRIOS
    /**
     * Remove todas as transações inseridas na base de dados, para limpar todo o extrato.
     */
    fun clearAllTransactions() {
        viewModelScope.launch {
            // Accounts keep their balances and invoices; clearAllTransactionsAndResetBalances also
            // zeroes them.
            dao.deleteAllTransactions()
            _statusBanner.value = "Todos os lançamentos foram limpos!"
        }
    }

    /**
     * Database work runs on Dispatchers.IO inside
     * viewModelScope, so it stops when the ViewModel is cleared.
     */
    fun clearAllTransactionsAndResetBalances() {
        // Runs on the IO dispatcher; the flows are written from there, which StateFlow allows from
        // any thread.
        viewModelScope.launch(Dispatchers.IO) {
            dao.deleteAllTransactions()
            // Zera os saldos e as faturas das contas
            val allAcc = dao.getAccountsList()
            // Only the two amounts are zeroed; every other account field keeps its stored value.
            val cleanAcc = allAcc.map { it.copy(balance = 0.0, currentInvoice = 0.0) } // Mantém os ids
            // Accounts are written back with their original ids through insertAccounts, not an
            // update call.
            dao.insertAccounts(cleanAcc)
            
            // Limpa as preferências da detecção de duplicados
            val prefs = getApplication<Application>().getSharedPreferences("despesas_duplicate_prefs", Application.MODE_PRIVATE)
            // Clearing the duplicate store drops every pair the user accepted, so they can be
            // reported again after new data arrives.
            prefs.edit().clear().apply()
            _duplicateCandidates.value = emptyList()
            
            _statusBanner.value = "Dados zerados! Todos os lançamentos foram apagados e os saldos/faturas resetados para R$ 0,00."
        }
    }

    fun exportBackupToUri(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // All four tables are read before serialising, and the export date is the time the
                // export started.
                val timestamp = System.currentTimeMillis()
                val accounts = dao.getAccountsList()
                val categories = dao.getCategoriesList()
                val subs = dao.getSubcategoriesList()
                val txs = dao.getTransactionsList()

                val backup = AppBackupData(
                    version = 1,
                    exportDate = timestamp,
                    accounts = accounts,
                    categories = categories,
                    subcategories = subs,
                    transactions = txs
                )

                // The backup is written as indented JSON with version 1; importBackupFromUri does
                // not read the version.
                val gson = GsonBuilder().setPrettyPrinting().create()
                val json = gson.toJson(backup)

                // The stream is closed by use. The JSON text is encoded with Kotlin's default
                // UTF-8.
                getApplication<Application>().contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(json.toByteArray())
                }
                _statusBanner.value = "Backup exportado com sucesso! (${txs.size} lançamentos, ${accounts.size} contas salvas)."
            } catch (e: Exception) {
                _statusBanner.value = "Falha ao exportar backup: ${e.localizedMessage}"
            }
        }
    }

    fun importBackupFromUri(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val content = getApplication<Application>().contentResolver
                    .openInputStream(uri)
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    ?: throw IllegalStateException("Não foi possível ler o arquivo selecionado")
                // Gson returns null for empty input, which is turned into the invalid-format
                // error; any exception ends in the failure banner.
                val backup = Gson().fromJson(content, AppBackupData::class.java)
                    ?: throw IllegalArgumentException("Formato de backup inválido")
                // Restoring replaces all existing data with the backup contents
                dao.deleteAllTransactions()
                // Rows that refer to others go before what they refer to, and inserts below run in
                // the opposite order so accounts and categories exist before subcategories and
                // transactions.
                dao.deleteAllSubcategories()
                dao.deleteAllCategories()
                dao.deleteAllAccounts()
                if (backup.accounts.isNotEmpty()) dao.insertAccounts(backup.accounts)
                // A backup without categories leaves the table empty after the deletes, so the
                // defaults are recreated.
                if (backup.categories.isNotEmpty()) dao.insertCategories(backup.categories)
                else AppDatabase.ensureDefaultCategoriesAndSubcategories(dao)
                if (backup.subcategories.isNotEmpty()) dao.insertSubcategories(backup.subcategories)
                if (backup.transactions.isNotEmpty()) dao.insertTransactions(backup.transactions)
                // Launches a separate scan coroutine; the banner below is set without waiting for
                // it.
                scanForDuplicates()
                _statusBanner.value = "Backup restaurado! ${backup.transactions.size} lançamentos e ${backup.accounts.size} contas recuperadas."
            } catch (e: Exception) {
                _statusBanner.value = "Falha ao restaurar backup: ${e.localizedMessage}"
            }
        }
    }

    fun simulateBankNotification(institution: Institution) {
        viewModelScope.launch {
            simulateBankNotificationCapture(institution)
        }
    }

    /**
     * Core StatementImporter routine: automatically parses uploaded statement file content,
     * prevents duplicate insertions (matching by dedupHash and transaction overlaps),
     * and updates accounts' balances or credit card invoices/limits.
     */
    fun importStatementText(rawContent: String, defaultInstitution: Institution) {
        viewModelScope.launch {
            // This snapshot is taken before any insert, so rows inserted during this import are
            // not compared with later rows of the same file.
            val existingTransactionsList = dao.getTransactionsList()
            val accountsList = dao.getAccountsList()
            val existingHashes = existingTransactionsList
                .map { it.dedupHash }
                .filter { it.isNotBlank() }
                .toSet()

            // Parse file content using StatementImporter
            val categoriesList = dao.getCategoriesList()
            // The parser receives the existing hashes and counts rows whose hash is already stored
            // as skipped duplicates.
            val parseResult = StatementImporter.parseContent(
                rawContent = rawContent,
                defaultInstitution = defaultInstitution,
                existingAccounts = accountsList,
                existingCategories = categoriesList,
                existingHashes = existingHashes
            )

            var importedCount = 0
            // Starts from the parser's count and grows with each row the checks below reject.
            var duplicatesSkipped = parseResult.skippedDuplicates
            val importedBatchIds = mutableListOf<Long>()
            val finalParsedTransactions = mutableListOf<TransactionEntity>()
            // Ids of existing rows already matched; a row in this set cannot serve as the manual
            // match for another imported row.
            val matchedManualIds = mutableSetOf<Long>()

            // Filter duplicates using hashes and heuristic comparison to manual entries
            for (tx in parseResult.importedTransactions) {
                var isDuplicate = false

                // 1. Fingerprint match (same hash, or same amount and description prefix)
                if (tx.dedupHash.isNotBlank()) {
                    // A match is either an equal hash, or the same institution and type, an amount
                    // within one cent, and the same first 28 identifier characters in any case.
                    // The incoming identifier is part 2 of the hash; the stored one is part 2 when
                    // the hash has five or more parts, otherwise part 1. Both must be at least 28
                    // long.
                    val existingMatch = existingTransactionsList.find { it.dedupHash == tx.dedupHash ||
                        (it.institution == tx.institution && it.type == tx.type && Math.abs(it.amount - tx.amount) < 0.01 &&
                         (tx.dedupHash.split("_").getOrNull(2) ?: "").let { incoming -> incoming.length >= 28 } &&
                         ((if (it.dedupHash.split("_").size >= 5) it.dedupHash.split("_")[2] else it.dedupHash.split("_").getOrNull(1)) ?: "").let { stored -> stored.length >= 28 } &&
                         ((tx.dedupHash.split("_").getOrNull(2) ?: "").take(28).equals(((if (it.dedupHash.split("_").size >= 5) it.dedupHash.split("_")[2] else it.dedupHash.split("_").getOrNull(1)) ?: "").take(28), ignoreCase = true))
                    ) }
                    if (existingMatch != null) {
                        isDuplicate = true
                        matchedManualIds.add(existingMatch.id)
                    }
                }

                // 2. Check against manual logs for reconciliation match
                if (!isDuplicate) {
                    // Manual and notification entries match when institution, type and amount
                    // agree, the effective dates fall on the same calendar day, and merchant or
                    // description is similar.
                    val manualMatch = existingTransactionsList.find { manual ->
                        manual.id !in matchedManualIds &&
                        (manual.source == TransactionSource.MANUAL || manual.source == TransactionSource.NOTIFICATION) &&
                        manual.institution == tx.institution &&
                        manual.type == tx.type &&
                        Math.abs(manual.amount - tx.amount) < 0.01 && // Exact amount
                        isSameCalendarDay(manual.dueDate ?: manual.timestamp, tx.dueDate ?: tx.timestamp) && // Within same calendar day
                        (isSimilarMerchant(manual.merchant, tx.merchant) || isSimilarMerchant(manual.description, tx.description))
                    }
                    if (manualMatch != null) {
                        isDuplicate = true
                        matchedManualIds.add(manualMatch.id)
                    }
                }

                if (isDuplicate) {
                    duplicatesSkipped++
                } else {
                    // Only rows that pass both checks are inserted; their new ids form the undo
                    // batch.
                    val insertedId = dao.insertTransaction(tx)
                    importedBatchIds.add(insertedId)
                    finalParsedTransactions.add(tx)
                    importedCount++
                }
            }

            // The first account with the parser's detected institution gets the balance or invoice
            // update; with none, no account changes.
            val existingAccount = accountsList.find { it.institution == parseResult.detectedInstitution }
            var updatedInvoiceAmount: Double? = null
            // A balance found in the statement wins over any balance computed from imported rows.
            var updatedBalanceAmount: Double? = parseResult.statementBalance

            if (existingAccount != null) {
                if (parseResult.isCreditCardStatement) {
                    if (finalParsedTransactions.isNotEmpty()) {
                        // Update current invoice by summing up CURRENT invoice transactions using invoiceMonth/Year
                        val dueCal = CreditCardBillingCycle.getActiveDueCalendar(
                            existingAccount.closingDay,
                            existingAccount.dueDay
                        )
                        // Only rows whose computed bill falls in this month and year change the
                        // invoice.
                        val activeInvoiceMonth = dueCal.get(Calendar.MONTH)
                        val activeInvoiceYear = dueCal.get(Calendar.YEAR)
                        var invoiceDelta = 0.0
                        for (t in finalParsedTransactions) {
                            val (m, y) = CreditCardBillingCycle.calculateInvoiceForPurchase(
                                purchaseTimeMillis = t.timestamp,
                                closingDay = existingAccount.closingDay,
                                dueDay = existingAccount.dueDay
                            )
                            // Expenses add to the invoice and every other type subtracts, so
                            // refunds and credits lower it.
                            if (m == activeInvoiceMonth && y == activeInvoiceYear) {
                                if (t.type == TransactionType.EXPENSE) {
                                    invoiceDelta += t.amount
                                } else {
                                    invoiceDelta -= t.amount
                                }
                            }
                        }
                        // The invoice never drops below 0; a stored 100 with credits of 150
                        // becomes 0.
                        val updatedInvoice = (existingAccount.currentInvoice + invoiceDelta).coerceAtLeast(0.0)
                        updatedInvoiceAmount = updatedInvoice
                        dao.updateAccount(existingAccount.copy(currentInvoice = updatedInvoice))
                    } else {
                        // With no new rows the invoice is reported unchanged in the banner.
                        updatedInvoiceAmount = existingAccount.currentInvoice
                    }
                } else {
                    // Standard Checking or Savings Account
                    if (updatedBalanceAmount != null) {
                        val newBal = updatedBalanceAmount
                        
                        // Condition 1: We have an official statement balance.
                        // In this case, simply do a direct update to the statement balance to keep it accurate.
                        val updatedAccount = if (newBal >= 0) {
                            // A non-negative statement balance replaces the balance and clears
                            // overdraft use.
                            existingAccount.copy(
                                balance = newBal,
                                overdraftUsed = 0.0
                            )
                        } else {
                            // A statement balance of -150 with a limit of 100 gives balance 0,
                            // overdraft used 150, and the limit raised to 150.
                            val debt = Math.abs(newBal)
                            existingAccount.copy(
                                balance = 0.0,
                                overdraftLimit = Math.max(existingAccount.overdraftLimit, debt),
                                overdraftUsed = debt
                            )
                        }
                        dao.updateAccount(updatedAccount)
                    } else if (importedCount > 0) {
                        // Condition 2: No official statement balance found, but we imported transactions
                        // We must calculate and add the delta of these transactions to the current internal account balance.
                        var balanceDelta = 0.0
                        // Only INCOME adds; expenses and every other type, transfers included,
                        // subtract.
                        for (t in finalParsedTransactions) {
                            if (t.type == TransactionType.INCOME) {
                                balanceDelta += t.amount
                            } else {
                                balanceDelta -= t.amount
                            }
                        }
                        // Net balance counts overdraft as negative. A balance of 200 with no
                        // overdraft and a delta of -260 gives -60, stored as balance 0 and 60 of
                        // overdraft used.
                        val oldNetBalance = existingAccount.balance - existingAccount.overdraftUsed
                        val newNetBalance = oldNetBalance + balanceDelta
                        updatedBalanceAmount = newNetBalance

                        val updatedAccount = if (newNetBalance >= 0) {
                            existingAccount.copy(
                                balance = newNetBalance,
                                overdraftUsed = 0.0
                            )
                        } else {
                            val debt = Math.abs(newNetBalance)
                            existingAccount.copy(
                                balance = 0.0,
                                overdraftLimit = Math.max(existingAccount.overdraftLimit, debt),
                                overdraftUsed = debt
                            )
                        }
                        dao.updateAccount(updatedAccount)
                    }
                }
            }

            // Remember this batch so it can be undone
            if (importedBatchIds.isNotEmpty()) {
                // The batch is replaced only when something was inserted, so an import with no new
                // rows leaves the earlier batch undoable.
                lastImportedBatchIds = importedBatchIds
                _canUndoLastImport.value = true
            }

            // Status Message
            if (importedCount == 0 && duplicatesSkipped == 0) {
                // Reported only when the parser found nothing at all, neither new rows nor
                // duplicates.
                _statusBanner.value = "Nenhum lançamento reconhecido no arquivo (${parseResult.format}). Verifique o formato do extrato."
            } else {
                val duplicatesMsg = if (duplicatesSkipped > 0) " ($duplicatesSkipped já existentes ignorados)" else ""
                // The invoice text takes precedence; the balance text appears only for non-card
                // statements with a known or computed balance.
                val balanceMsg = if (updatedInvoiceAmount != null) {
                    " • Fatura atual: R$ ${String.format(ptBrLocale, "%.2f", updatedInvoiceAmount)}"
                } else if (updatedBalanceAmount != null) {
                    " • Saldo: R$ ${String.format(ptBrLocale, "%.2f", updatedBalanceAmount)}"
                } else ""
                
                _statusBanner.value = "${parseResult.format} (${parseResult.detectedInstitution.displayName}): $importedCount novos importados${balanceMsg}.$duplicatesMsg"
            }

            // Trigger fresh reconciliation scan
            scanForDuplicates()
        }
    }

    // --- Anti-Duplicidade (Duplicate Detection) ---
    fun scanForDuplicates() {
        // Compares every later transaction with every earlier one, so cost grows with the square
        // of the transaction count.
        viewModelScope.launch {
            val context = getApplication<Application>()
            val prefs = context.getSharedPreferences("despesas_duplicate_prefs", Context.MODE_PRIVATE)
            // Pair ids the user accepted are stored in both orders by the mark methods.
            val legitimatePairs = prefs.getStringSet("legitimate_pairs", emptySet()) ?: emptySet()

            val list = dao.getTransactionsList()
            val pairs = mutableListOf<DuplicateCandidatePair>()
            val consumedTxIds = mutableSetOf<Long>()
            
            // Sorting by timestamp makes the earlier row of a pair the original.
            val sorted = list.sortedBy { it.timestamp }
            
            for (i in sorted.indices) {
                val txA = sorted[i]
                // A row marked as a duplicate is skipped as either side of later comparisons; an
                // original is not consumed and can be paired with several duplicates.
                if (txA.id in consumedTxIds) continue 
                
                for (j in i + 1 until sorted.size) {
                    val txB = sorted[j]
                    if (txB.id in consumedTxIds) continue
                    
                    // Evita falso positivo entre OFX/CSV paralelos com hashes distintos.
                    val bothImported = (txA.source == TransactionSource.OFX_IMPORT || txA.source == TransactionSource.CSV_IMPORT) &&
                        (txB.source == TransactionSource.OFX_IMPORT || txB.source == TransactionSource.CSV_IMPORT)
                    // Two imported rows with different non-blank hashes are treated as distinct
                    // entries, never as duplicates.
                    if (bothImported && !txA.dedupHash.isBlank() && !txB.dedupHash.isBlank() && txA.dedupHash != txB.dedupHash) {
                        continue
                    }

                    // Skip if both are of different types (INCOME vs EXPENSE)
                    if (txA.type != txB.type) continue
                    
                    // 1. Compare values (within 1 cent margin)
                    if (Math.abs(txA.amount - txB.amount) >= 0.01) continue
                    
                    // 2. Compare days (using due date when present, otherwise transaction date)
                    val dateA = txA.dueDate ?: txA.timestamp
                    val dateB = txB.dueDate ?: txB.timestamp
                    // The due date is used when present, otherwise the timestamp, compared by
                    // calendar day.
                    if (!isSameCalendarDay(dateA, dateB)) continue
                    
                    // 3. Compare institutions or account IDs
                    val sameInst = txA.institution == txB.institution
                    val sameAcc = txA.accountId == txB.accountId
                    // Either the same institution or the same account is enough.
                    if (!sameInst && !sameAcc) continue
                    
                    // 4. Merchant/Description similarity check
                    val merchantSimilar = isSimilarMerchant(txA.merchant, txB.merchant) || 
                                          isSimilarMerchant(txA.description, txB.description)
                    // Merchant names are tried first, then descriptions.
                    if (!merchantSimilar) continue
                    
                    // Mark pair as identified duplicate!
                    val (original, duplicate) = if ((txB.source == TransactionSource.OFX_IMPORT || txB.source == TransactionSource.CSV_IMPORT) && txA.source == TransactionSource.MANUAL) {
                        Pair(txA, txB)
                    } else {
                        Pair(txA, txB)
                    }
                    
                    // The id is "originalId_duplicateId"; the reverse form is also checked so
                    // accepted pairs stay hidden whichever row sorts first.
                    val pairId = "${original.id}_${duplicate.id}"
                    val pairIdReverse = "${duplicate.id}_${original.id}"
                    
                    // Se este par já foi confirmado como legítimo/devido pelo usuário, não listamos como duplicidade
                    if (legitimatePairs.contains(pairId) || legitimatePairs.contains(pairIdReverse)) continue

                    val formattedAmount = String.format(Locale.US, "R$ %.2f", txA.amount)
                    pairs.add(
                        DuplicateCandidatePair(
                            id = pairId,
                            original = original,
                            duplicate = duplicate,
                            reason = "Mesmo valor ($formattedAmount) no mesmo dia"
                        )
                    )
                    // Only the duplicate is consumed, so it cannot appear in another pair.
                    consumedTxIds.add(duplicate.id)
                }
            }
            
            // The whole list is replaced, which drops pairs that no longer qualify.
            _duplicateCandidates.value = pairs
        }
    }

    fun markDuplicatePairAsLegitimate(pair: DuplicateCandidatePair) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            val prefs = context.getSharedPreferences("despesas_duplicate_prefs", Context.MODE_PRIVATE)
            
            val currentSet = prefs.getStringSet("legitimate_pairs", emptySet())?.toMutableSet() ?: mutableSetOf()
            
            // Both orders are stored so the scan finds the pair no matter which row sorts first
            // later.
            val pairId = "${pair.original.id}_${pair.duplicate.id}"
            val pairIdReverse = "${pair.duplicate.id}_${pair.original.id}"
            currentSet.add(pairId)
            currentSet.add(pairIdReverse)
            
            // apply writes asynchronously; the in-memory preferences already hold the new set for
            // the next scan.
            prefs.edit().putStringSet("legitimate_pairs", currentSet).apply()
            
            // Remove o par confirmado da lista exibida na UI.
            _duplicateCandidates.value = _duplicateCandidates.value.filter { it.id != pair.id }
            
            _statusBanner.value = "Duplicidade confirmada como devida. O aviso não será mais exibido."
        }
    }

    fun markAllDuplicatesAsLegitimate() {
        viewModelScope.launch {
            // Works on the list shown now; nothing is written when it is empty.
            val list = _duplicateCandidates.value
            if (list.isEmpty()) return@launch
            
            val context = getApplication<Application>()
            val prefs = context.getSharedPreferences("despesas_duplicate_prefs", Context.MODE_PRIVATE)
            val currentSet = prefs.getStringSet("legitimate_pairs", emptySet())?.toMutableSet() ?: mutableSetOf()
            
            list.forEach { pair ->
                currentSet.add("${pair.original.id}_${pair.duplicate.id}")
                currentSet.add("${pair.duplicate.id}_${pair.original.id}")
            }
            
            prefs.edit().putStringSet("legitimate_pairs", currentSet).apply()
            // Every listed pair is accepted at once, so the list becomes empty.
            _duplicateCandidates.value = emptyList()
            _statusBanner.value = "${list.size} par(es) de lançamentos confirmados como devidos."
        }
    }

    fun deleteDuplicateTransactions(duplicateIds: List<Long>) {
        viewModelScope.launch {
            // The deletion and its balance handling are in the action class, which receives this
            // instance.
            DeleteDuplicateTransactionsAction(duplicateIds, this@MainViewModel).run()
        }
    }

    fun dismissDuplicateCandidates() {
        // Nothing is persisted, so the same pairs return on the next scan.
        _duplicateCandidates.value = emptyList()
    }

    // --- Re-importação ---
    fun undoLastImport() {
        viewModelScope.launch {
            // Nothing happens when no batch is recorded.
            if (lastImportedBatchIds.isEmpty()) return@launch
            val removedCount = lastImportedBatchIds.size
            // Deletes only the rows inserted by the last import; the list is cleared afterwards so
            // undo runs once per batch.
            dao.deleteTransactionsByIds(lastImportedBatchIds)
            lastImportedBatchIds.clear()
            _canUndoLastImport.value = false
            _statusBanner.value = "↩Última importação desfeita ($removedCount lançamentos removidos)."
            scanForDuplicates()
        }
    }

    /**
     * Compares year and day of year in the device's default time zone, so two moments on the same
     * local date match regardless of time.
     */
    private fun isSameCalendarDay(timeA: Long, timeB: Long): Boolean {
        val calA = Calendar.getInstance().apply { timeInMillis = timeA }
        val calB = Calendar.getInstance().apply { timeInMillis = timeB }
        return calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR) && calA.get(Calendar.DAY_OF_YEAR) == calB.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Letters outside A–Z and digits are dropped after upper-casing, so "Mercado-12 Ltda" becomes
     * "MERCADO12LTDA", which contains "MERCADO12" from "mercado 12".
     */
    private fun isSimilarMerchant(desc1: String, desc2: String): Boolean {
        val a = desc1.uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "")
        val b = desc2.uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "")
        // Text with no letters or digits never matches, which prevents empty strings from matching
        // everything.
        if (a.isBlank() || b.isBlank()) return false
        if (a == b) return true
        if (a.contains(b) || b.contains(a)) return true
        // Compara os 5 primeiros caracteres significativos
        val shortA = a.take(5)
        val shortB = b.take(5)
        // Strings that share the first five characters match even when neither contains the other,
        // for example "ABCDE123" and "ABCDEF"; a prefix shorter than four characters never
        // matches.
        return shortA.length >= 4 && shortA == shortB
    }

    // --- Edição de Teto de Categorias ---
    fun updateCategoryLimit(category: CategoryEntity, newLimit: Double, newAlertPercent: Int) {
        viewModelScope.launch {
            // A negative limit becomes 0 and the alert threshold is clamped to 50–100, so 30 is
            // stored as 50.
            val updated = category.copy(
                monthlyLimit = newLimit.coerceAtLeast(0.0),
                alertThresholdPercent = newAlertPercent.coerceIn(50, 100)
            )
            dao.updateCategory(updated)
            _statusBanner.value = "Teto de '${category.name}' atualizado para R$ ${String.format(ptBrLocale, "%.2f", newLimit)}."
        }
    }

    // --- IA Assistente Financeiro ---
    fun askAiAssistant(question: String) {
        // Blank input is ignored entirely: no message is added and the loading flag is not set.
        if (question.isBlank()) return
        // The user's message and the loading flag are set synchronously on the caller's thread,
        // before the coroutine starts, so the UI shows them immediately.
        _chatMessages.value += ChatMessage(isUser = true, text = question.trim())
        _isAiLoading.value = true
        viewModelScope.launch {
            // The untrimmed question is passed on; the action receives this instance and uses its
            // internal flows.
            AskAiAssistantAction(question, this@MainViewModel).run()
        }
    }
}
