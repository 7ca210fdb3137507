package com.lorrorel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.local.DespesasDao
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.TransactionSource
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = DatabaseProvider.getDatabase(application).despesasDao()
    private val calculator = PayrollCalculator()
    private val interestCalculator = InterestCalculator()

    // --- Filtros & Seleção de Período ---
    private val _selectedMonth = MutableStateFlow(Calendar.getInstance().get(Calendar.MONTH))
    val selectedMonth: StateFlow<Int> = _selectedMonth

    private val _selectedYear = MutableStateFlow(Calendar.getInstance().get(Calendar.YEAR))
    val selectedYear: StateFlow<Int> = _selectedYear

    private val _targetCycle = MutableStateFlow("CLT") // CLT or PJ
    val targetCycle: StateFlow<String> = _targetCycle

    // --- Banners de Alerta ---
    private val _statusBanner = MutableStateFlow<String?>(null)
    val statusBanner: StateFlow<String?> = _statusBanner

    // --- Calculadora ---
    private val _currentSimulation = MutableStateFlow<Simulation?>(null)
    val currentSimulation: StateFlow<Simulation?> = _currentSimulation

    init {
        viewModelScope.launch {
            // Seed default categories on startup
            dao.seedDefaultCategoriesIfNeeded()
        }

        viewModelScope.launch {
            // Primeira rodada de seeding
            val catsCount = dao.getCategoriesList().size
            if (catsCount == 0) {
                dao.seedDefaultCategoriesIfNeeded()
            }
        }
        
        scanForDuplicates()
    }

    // --- Anti-Duplicidade (Duplicate Detection) ---
    private val _duplicateCandidates = MutableStateFlow<List<DuplicateCandidatePair>>(emptyList())
    val duplicateCandidates: StateFlow<List<DuplicateCandidatePair>> = _duplicateCandidates

    fun scanForDuplicates() {
        viewModelScope.launch {
            val context = getApplication<Application>()
            val prefs = context.getSharedPreferences("despesas_duplicate_prefs", android.content.Context.MODE_PRIVATE)
            val legitimatePairs = prefs.getStringSet("legitimate_pairs", emptySet()) ?: emptySet()

            val list = dao.getTransactionsList()
            val pairs = mutableListOf<DuplicateCandidatePair>()
            val consumedTxIds = mutableSetOf<Long>()
            
            // Sorting by timestamp makes the earlier entry txA, so the later entry of each pair is
            // the one recorded as the duplicate.
            val sorted = list.sortedBy { it.timestamp }
            
            for (i in sorted.indices) {
                val txA = sorted[i]
                // Entries already flagged as a duplicate are skipped on both sides, so none of
                // them can be paired a second time.
                if (txA.id in consumedTxIds) continue 
                
                for (j in i + 1 until sorted.size) {
                    val txB = sorted[j]
                    if (txB.id in consumedTxIds) continue
                    
                    // Evita falso positivo entre OFX/CSV paralelos com hashes distintos.
                    val bothImported = (txA.source == TransactionSource.OFX_IMPORT || txA.source == TransactionSource.CSV_IMPORT) &&
                        (txB.source == TransactionSource.OFX_IMPORT || txB.source == TransactionSource.CSV_IMPORT)
                    // Two imported entries whose dedup hashes are both non-blank and differ are
                    // kept apart even when every other check matches. A blank hash on either side
                    // leaves the pair to the checks below.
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
                    // Days are compared by year and day of year in the device's default time zone,
                    // so the same instant can land on different days in another zone.
                    if (!isSameCalendarDay(dateA, dateB)) continue
                    
                    // 3. Compare institutions or account IDs
                    val instA = txA.institution
                    val instB = txB.institution
                    val sameInst = instA == instB
                    val sameAcc = txA.accountId == txB.accountId
                    // Either the same institution or the same account is enough to pass this
                    // check.
                    if (!sameInst && !sameAcc) continue
                    
                    // 4. Merchant/Description similarity check
                    val merchantSimilar = isSimilarMerchant(txA.merchant, txB.merchant) || 
                                          isSimilarMerchant(txA.description, txB.description)
                    if (!merchantSimilar) continue
                    
                    // Mark pair as identified duplicate!
                    val (original, duplicate) = if ((txB.source == TransactionSource.OFX_IMPORT || txB.source == TransactionSource.CSV_IMPORT) && txA.source == TransactionSource.MANUAL) {
                        Pair(txA, txB)
                    } else {
                        Pair(txA, txB)
                    }
                    
                    // Both orders are checked because marking a pair as legitimate stores both.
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
                    // Only the duplicate is consumed. The original can still pair with later
                    // entries, so three matching entries give the pairs (A,B) and (A,C).
                    consumedTxIds.add(duplicate.id)
                }
            }
            
            _duplicateCandidates.value = pairs
        }
    }

    fun markDuplicatePairAsLegitimate(pair: DuplicateCandidatePair) {
        viewModelScope.launch {
            val context = getApplication<Application>()
            val prefs = context.getSharedPreferences("despesas_duplicate_prefs", android.content.Context.MODE_PRIVATE)
            
            // The set returned by getStringSet must not be modified in place, so it is copied
            // before anything is added.
            val currentSet = prefs.getStringSet("legitimate_pairs", emptySet())?.toMutableSet() ?: mutableSetOf()
            
            val pairId = "${pair.original.id}_${pair.duplicate.id}"
            val pairIdReverse = "${pair.duplicate.id}_${pair.original.id}"
            currentSet.add(pairId)
            // Storing both orders lets a later scan skip the pair whichever entry ends up as
            // original.
            currentSet.add(pairIdReverse)
            
            prefs.edit().putStringSet("legitimate_pairs", currentSet).apply()
            
            // Remove o par confirmado da lista exibida na UI.
            val currentList = _duplicateCandidates.value
            val updatedList = currentList.filter { it.id != pair.id }
            _duplicateCandidates.value = updatedList
            
            _statusBanner.value = "Duplicidade confirmada como devida. O aviso não será mais exibido."
        }
    }

    fun markAllDuplicatesAsLegitimate() {
        viewModelScope.launch {
            val list = _duplicateCandidates.value
            // With nothing listed, no preferences are written and no banner is shown.
            if (list.isEmpty()) return@launch
            
            val context = getApplication<Application>()
            val prefs = context.getSharedPreferences("despesas_duplicate_prefs", android.content.Context.MODE_PRIVATE)
            val currentSet = prefs.getStringSet("legitimate_pairs", emptySet())?.toMutableSet() ?: mutableSetOf()
            
            list.forEach { pair ->
                currentSet.add("${pair.original.id}_${pair.duplicate.id}")
                currentSet.add("${pair.duplicate.id}_${pair.original.id}")
            }
            
            prefs.edit().putStringSet("legitimate_pairs", currentSet).apply()
            _duplicateCandidates.value = emptyList()
            _statusBanner.value = "${list.size} par(es) de lançamentos confirmados como devidos."
        }
    }

    fun deleteDuplicateTransactions(duplicateIds: List<Long>) {
        viewModelScope.launch {
            removeDuplicateTransactions(duplicateIds)
        }
    }

    fun dismissDuplicateCandidates() {
        // Only the displayed list is cleared. Nothing is persisted, so the next scan lists the
        // same pairs again.
        _duplicateCandidates.value = emptyList()
    }

    // --- Re-importação ---
    private var lastImportedBatchIds = mutableListOf<Long>()

    private val _canUndoLastImport = MutableStateFlow(false)
    val canUndoLastImport: StateFlow<Boolean> = _canUndoLastImport

    fun undoLastImport() {
        viewModelScope.launch {
            if (lastImportedBatchIds.isEmpty()) return@launch
            val removedCount = lastImportedBatchIds.size
            // The ids are cleared after deletion, so a second undo finds an empty list and does
            // nothing.
            dao.deleteTransactionsByIds(lastImportedBatchIds)
            lastImportedBatchIds.clear()
            _canUndoLastImport.value = false
            _statusBanner.value = "↩Última importação desfeita ($removedCount lançamentos removidos)."
            // The scan runs again because the deleted entries may have been part of listed pairs.
            scanForDuplicates()
        }
    }

    private fun isSameCalendarDay(timeA: Long, timeB: Long): Boolean {
        val calA = Calendar.getInstance().apply { timeInMillis = timeA }
        val calB = Calendar.getInstance().apply { timeInMillis = timeB }
        return calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR) && calA.get(Calendar.DAY_OF_YEAR) == calB.get(Calendar.DAY_OF_YEAR)
    }

    private fun isSimilarMerchant(desc1: String, desc2: String): Boolean {
        // Letters outside A–Z, accented ones included, are stripped together with spaces and
        // punctuation before comparing.
        val a = desc1.uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "")
        val b = desc2.uppercase(Locale.US).replace(Regex("[^A-Z0-9]"), "")
        // Text with no letters or digits left never counts as similar, so two empty merchants do
        // not match.
        if (a.isBlank() || b.isBlank()) return false
        if (a == b) return true
        if (a.contains(b) || b.contains(a)) return true
        // Compara os 5 primeiros caracteres significativos
        val shortA = a.take(5)
        val shortB = b.take(5)
        // Texts that neither equal nor contain each other still match on a shared five-character
        // prefix, e.g. "IFOOD123" and "IFOOD456". A prefix shorter than four characters never
        // matches.
        return shortA.length >= 4 && shortA == shortB
    }

    // --- Edição de Teto de Categorias ---
    fun updateCategoryLimit(category: CategoryEntity, newLimit: Double, newAlertPercent: Int) {
        viewModelScope.launch {
            // The limit is floored at zero and the alert percentage is clamped to 50–100.
            val updated = category.copy(
                monthlyLimit = newLimit.coerceAtLeast(0.0),
                budgetAlertPercent = newAlertPercent.coerceIn(50, 100)
            )
            dao.updateCategory(updated)
            _statusBanner.value = "Teto de '${category.name}' atualizado para R$ ${String.format(ptBrLocale, "%.2f", newLimit)}."
        }
    }

    // --- IA Assistente Financeiro ---
    private val _chatMessages = MutableStateFlow(listOf(ChatMessage(isUser = false, text = "Olá! Sou o seu assistente financeiro. Como posso ajudá-lo hoje com os gastos do cartão ou orçamento livre?")))
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages

    private val _isAiLoading = MutableStateFlow(false)
    val isAiLoading: StateFlow<Boolean> = _isAiLoading

    fun askAiAssistant(question: String) {
        if (question.isBlank()) return
        _chatMessages.value += ChatMessage(isUser = true, text = question.trim())
        // The user message and loading flag are set before the coroutine starts, so both show up
        // at once.
        _isAiLoading.value = true
        viewModelScope.launch {
            askAi(question)
        }
    }

}
