package com.lorrorel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.ExpenseTaxonomy
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.domain.parser.BankNotificationParser
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

data class ChatMessage(
    val id: Long = System.currentTimeMillis(),
    val isUser: Boolean,
    val text: String,
    val timestamp: Long = System.currentTimeMillis()
)

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getInstance(application)
    private val dao = db.despesasDao()
    private val ptBrLocale = Locale.forLanguageTag("pt-BR")

    /**
     * WhileSubscribed(5000) keeps the database query alive for 5 s after the last collector stops,
     * so a brief resubscription does not restart it.
     */
    val accounts: StateFlow<List<AccountEntity>> = dao.observeAccounts().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val categories: StateFlow<List<CategoryEntity>> = dao.observeCategories().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val subcategories: StateFlow<List<com.lorrorel.app.data.model.SubcategoryEntity>> = dao.observeSubcategories().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val transactions: StateFlow<List<TransactionEntity>> = dao.observeTransactions().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner.asStateFlow()

    private val _geminiApiKey = MutableStateFlow("")
    val geminiApiKey: StateFlow<String> = _geminiApiKey.asStateFlow()

    private val _mfaEnabled = MutableStateFlow(true)
    val mfaEnabled: StateFlow<Boolean> = _mfaEnabled.asStateFlow()

    private val _isAiLoading = MutableStateFlow(false)
    val isAiLoading: StateFlow<Boolean> = _isAiLoading.asStateFlow()

    private val _duplicateCandidates = MutableStateFlow<List<DuplicateCandidatePair>>(emptyList())
    val duplicateCandidates = _duplicateCandidates.asStateFlow()

    private var lastImportedBatchIds: List<Long> = mutableListOf()
    private val _canUndoLastImport = MutableStateFlow(false)
    val canUndoLastImport: StateFlow<Boolean> = _canUndoLastImport.asStateFlow()

    private val _chatMessages = MutableStateFlow(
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
     * Order matters: defaults are seeded first, and credit card closing and best-purchase days are
     * aligned before imported dates are corrected, because the correction reads those account
     * fields. The duplicate scan runs last, so it sees the final dates.
     */
    init {
        viewModelScope.launch {
            AppDatabase.seedInitialData(dao)
            alignCreditCardCycles()
            migrateCategoriesAndExistingTransactions()
            fixImportedTransactionDates()
            sanitizeCreditCardOpenTransactions()
            scanForDuplicates()
        }
    }

    // Maps legacy expense types to the current taxonomy and re-infers their category.
    private suspend fun migrateCategoriesAndExistingTransactions() {
        // Default categories must exist before category ids are inferred from them.
        AppDatabase.ensureDefaultCategoriesAndSubcategories(dao)
        val txs = dao.getTransactionsList()
        val updates = txs.mapNotNull { tx ->
            val newType = ExpenseTaxonomy.mapLegacyType(tx.expenseType)
            // Only transactions whose mapped type differs are rewritten, so running this again on
            // migrated data changes nothing.
            if (newType != tx.expenseType) {
                val cats = dao.getCategoriesList()
                tx.copy(expenseType = newType, categoryId = com.lorrorel.app.domain.parser.BankNotificationParser.inferCategoryIdFromType(newType, cats))
            } else null
        }
        updates.forEach { dao.updateTransaction(it) }
    }

    fun addCategory(name: String, iconName: String, colorHex: Long) {
        viewModelScope.launch {
            dao.insertCategory(
                CategoryEntity(
                    name = name,
                    iconName = iconName,
                    colorHex = colorHex
                )
            )
        }
    }

    fun addSubcategory(categoryId: Long, name: String) {
        viewModelScope.launch {
            dao.insertSubcategory(
                com.lorrorel.app.data.model.SubcategoryEntity(
                    categoryId = categoryId,
                    name = name
                )
            )
        }
    }

    fun toggleCategoryHidden(category: CategoryEntity) {
        viewModelScope.launch {
            dao.updateCategory(category.copy(isHidden = !category.isHidden))
        }
    }

    fun toggleSubcategoryHidden(subcategory: com.lorrorel.app.data.model.SubcategoryEntity) {
        viewModelScope.launch {
            dao.updateSubcategory(subcategory.copy(isHidden = !subcategory.isHidden))
        }
    }

    fun deleteCategory(category: CategoryEntity) {
        viewModelScope.launch {
            dao.deleteCategory(category)
            dao.deleteSubcategoriesByCategoryId(category.id)
            _statusBanner.value = "Categoria '${category.name}' removida."
        }
    }

    fun deleteSubcategory(subcategory: com.lorrorel.app.data.model.SubcategoryEntity) {
        viewModelScope.launch {
            dao.deleteSubcategory(subcategory)
            _statusBanner.value = "Subcategoria '${subcategory.name}' removida."
        }
    }

    private suspend fun fixImportedTransactionDates() {
        val imported = dao.getTransactionsList().filter { it.source == "imported" }

        imported.forEach { tx ->
            val cal = Calendar.getInstance().apply { timeInMillis = tx.date }
            val day = cal.get(Calendar.DAY_OF_MONTH)
            val month = cal.get(Calendar.MONTH)
            val year = cal.get(Calendar.YEAR)
            // Uppercasing with the pt-BR locale keeps case mapping independent of the device
            // locale.
            val upperMerchant = tx.merchant.uppercase(ptBrLocale)
            // A row counts as an incoming credit if its amount is positive or its type is
            // "Recebimento".
            val isCredit = tx.amount > 0.0 || tx.type == "Recebimento"

            val account = if (tx.accountId != null) dao.getAccountById(tx.accountId) else null

            val corrected = BankNotificationParser.correctImportedDate(
                dayOfMonth = day,
                month = month,
                year = year,
                merchant = upperMerchant,
                isCreditCard = account?.isCreditCard ?: false,
                dueDay = account?.dueDay,
                bestPurchaseDay = account?.bestPurchaseDay,
                isCredit = isCredit
            )

            // Rows are written only when the corrected date actually differs.
            if (corrected != tx.date) {
                dao.updateTransaction(tx.copy(date = corrected))
            }
        }
    }
    private suspend fun alignCreditCardCycles() {
        val ccAccounts = dao.getAccountsList().filter { it.isCreditCard }
        ccAccounts.forEach { account ->
            val dueDay      = account.dueDay      ?: return@forEach
            val closingDay  = BankNotificationParser.autoClosingDay(dueDay)
            // The best purchase day is the day after closing, capped at 31. A closing day of 31
            // stays at 31.
            val bestPurchDay = (closingDay + 1).coerceAtMost(31)
            dao.updateAccount(account.copy(closingDay = closingDay, bestPurchaseDay = bestPurchDay))
        }
    }

    private suspend fun sanitizeCreditCardOpenTransactions() {
        // Imported expenses with no account that are still "Aberto" are marked "Efetivado".
        dao.getTransactionsList()
            .filter { it.accountId == null && it.type == "Despesa" && it.status == "Aberto" && it.source == "imported" }
            .forEach { dao.updateTransaction(it.copy(status = "Efetivado")) }
    }

    fun scanForDuplicates() {
        viewModelScope.launch {
            val listAll = dao.getTransactionsList()
            val pairs = mutableListOf<DuplicateCandidatePair>()
            for (i in listAll.indices) {
                for (j in i + 1 until listAll.size) {
                    val t1 = listAll[i]; val t2 = listAll[j]
                    val amountDiff = kotlin.math.abs(t1.amount - t2.amount)
                    // The tolerance is 1.5% of the larger amount. For example, 100.00 and 101.40
                    // differ by 1.40, which is within the 1.515 tolerance, so they are compared
                    // further.
                    val tolerance = kotlin.math.max(t1.amount, t2.amount) * 0.015
                    if (amountDiff > tolerance) continue
                    val cal1 = Calendar.getInstance().apply { timeInMillis = t1.date }
                    val cal2 = Calendar.getInstance().apply { timeInMillis = t2.date }
                    val sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                    // Adjacency is checked by day-of-year within the same year only, so Dec 31 and
                    // Jan 1 never count as near days.
                    val nearDays = Math.abs(cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR)) == 1 && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                    if (!sameDay && !nearDays) continue
                    val sameBank = (!t1.bankName.isNullOrBlank() && t1.bankName.equals(t2.bankName, ignoreCase = true)) || (!t1.bankName.isNullOrBlank() || !t2.bankName.isNullOrBlank())
                    // The divisor is floored at 0.01 so a zero amount cannot divide by zero.
                    val amountPct = amountDiff / t1.amount.coerceAtLeast(0.01)
                    val score = 60 + (if (sameDay) 25 else 15) + (if (sameBank) 10 else 0) + ((1.0 - amountPct.coerceAtMost(0.25)) * 5).toInt()
                    val dateDiff = kotlin.math.abs(cal1.get(Calendar.DAY_OF_YEAR) - cal2.get(Calendar.DAY_OF_YEAR))
                    val reason = "Valor muito semelhante" + (if (sameDay) ", mesma data" else if (dateDiff == 1) ", data oposta (+/-1 dia)" else "") + (if (sameBank) ", mesmo banco/origem" else "")
                    pairs.add(DuplicateCandidatePair(t1, t2, score.coerceIn(60, 99), reason))
                }
            }
            // Only the five highest-scoring pairs are published, and each run replaces the
            // previous list. The comparison is over every pair, so the cost grows quadratically
            // with the number of transactions.
            _duplicateCandidates.value = pairs.sortedByDescending { it.similarityScore }.take(5)
        }
    }

}

data class DuplicateCandidatePair(val t1: com.lorrorel.app.data.model.TransactionEntity, val t2: com.lorrorel.app.data.model.TransactionEntity, val similarityScore: Int, val reason: String)
