package com.lorrorel.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.local.DespesasDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the status banner and duplicate candidates; database work runs on Dispatchers.IO inside
 * viewModelScope, so it stops when the ViewModel is cleared.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val dao: DespesasDao = AppDatabaseProvider.getDatabase(application).dao()
    private val _statusBanner = MutableStateFlow<String?>(null)
    private val _duplicateCandidates = MutableStateFlow<List<DuplicateCandidatePair>>(emptyList())

    fun clearAllTransactionsAndResetBalances() {
        viewModelScope.launch(Dispatchers.IO) {
            dao.deleteAllTransactions()
            // 重置账户余额和发票金额为0
            val allAcc = dao.getAccountsList()
            // Only the three amounts are zeroed; every other account field keeps its stored value.
            val cleanAcc = allAcc.map { it.copy(balance = 0.0, currentInvoice = 0.0, pendingAmount = 0.0) } // 保持ID不变
            dao.insertAccounts(cleanAcc)
            
            // 重置重复检测偏好
            val prefs = getApplication<Application>().getSharedPreferences("despesas_duplicate_prefs", Application.MODE_PRIVATE)
            // clear() drops every key in this preferences file, and apply() writes to disk
            // asynchronously.
            prefs.edit().clear().apply()
            _duplicateCandidates.value = emptyList()
            
            _statusBanner.value = "Dados zerados! Todos os lançamentos foram apagados e os saldos/faturas resetados para R$ 0,00."
        }
    }

    fun exportBackupToUri(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val timestamp = System.currentTimeMillis()
                val accounts = dao.getAccountsList()
                val categories = dao.getCategoriesList()
                val subs = dao.getSubcategoriesList()
                val txs = dao.getTransactionsList()

                val backup = com.lorrorel.app.data.model.AppBackupData(
                    version = 1,
                    timestamp = timestamp,
                    accounts = accounts,
                    categories = categories,
                    subcategories = subs,
                    transactions = txs
                )

                val gson = com.google.gson.GsonBuilder().setPrettyPrinting().create()
                val json = gson.toJson(backup)

                // use closes the stream even if write throws; Kotlin's toByteArray encodes the
                // JSON as UTF-8.
                getApplication<Application>().contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(json.toByteArray())
                }
                _statusBanner.value = "Backup exportado com sucesso! (${txs.size} lançamentos, ${accounts.size} contas salvas)."
            } catch (e: Exception) {
                _statusBanner.value = "Falha ao exportar backup: ${e.localizedMessage}"
            }
        }
    }

}
