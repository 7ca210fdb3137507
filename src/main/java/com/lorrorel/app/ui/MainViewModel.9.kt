package com.lorrorel.app.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.AppBackupData
import com.lorrorel.app.data.model.Institution
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = AppDatabase.getDatabase(application).despesasDao()

    fun importBackupFromUri(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val content = getApplication<Application>().contentResolver
                    .openInputStream(uri)
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    ?: throw IllegalStateException("Não foi possível ler o arquivo selecionado")
                // Gson returns null for an empty file; that and unreadable content both end in the
                // failure banner.
                val backup = Gson().fromJson(content, AppBackupData::class.java)
                    ?: throw IllegalArgumentException("Formato de backup inválido")
                // Restoring replaces all existing data with the backup contents
                dao.deleteAllTransactions()
                dao.deleteAllSubcategories()
                dao.deleteAllCategories()
                dao.deleteAllAccounts()
                if (backup.accounts.isNotEmpty()) dao.insertAccounts(backup.accounts)
                if (backup.categories.isNotEmpty()) dao.insertCategories(backup.categories)
                else AppDatabase.ensureDefaultCategoriesAndSubcategories(dao)
                if (backup.subcategories.isNotEmpty()) dao.insertSubcategories(backup.subcategories)
                if (backup.transactions.isNotEmpty()) dao.insertTransactions(backup.transactions)
                // Runs only after every insert, so it sees the restored rows.
                scanForDuplicates()
                _statusBanner.value = "Backup restaurado! ${backup.transactions.size} lançamentos e ${backup.accounts.size} contas recuperadas."
            } catch (e: Exception) {
                _statusBanner.value = "Falha ao restaurar backup: ${e.localizedMessage}"
            }
        }
    }

    fun simulateBankNotification(institution: Institution) {
        viewModelScope.launch {
            bankNotificationSimulation(institution, this@MainViewModel)
        }
    }
}
