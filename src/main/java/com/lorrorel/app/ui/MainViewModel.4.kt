package com.lorrorel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorrorel.app.data.local.DespesasDao
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Calendar

// Holds the credit-card routines that realign installment dates and current invoices, and that
// sanitise open card transactions, along with the small setters for the status banner, the
// Gemini key and the MFA flag.
@Suppress("DEPRECATION")
class MainViewModel(
    application: Application,
    private val dao: DespesasDao
) : AndroidViewModel(application) {

    private val _statusBanner = MutableStateFlow<String?>(null)
    private val _geminiApiKey = MutableStateFlow("")
    private val _mfaEnabled = MutableStateFlow(false)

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
        val accounts = dao.getAccountsList()
        // Only the first Nubank credit-card account is used. Without one, nothing changes.
        val nubankAccount = accounts.find { it.institution == Institution.NUBANK && it.type == AccountType.CREDIT_CARD } ?: return
        val transactions = dao.getTransactionsList()
        // Items count when either the account id or the institution matches.
        val recurringGroups = transactions.filter { (it.accountId == nubankAccount.id || it.institution == Institution.NUBANK) && it.paymentMethod == PaymentMethod.CREDIT && it.installmentTotal > 1 && !it.recurringGroupId.isNullOrBlank()
        }.groupBy { it.recurringGroupId!! }

        recurringGroups.forEach { (_, items) ->
            val sorted = items.sortedBy { it.timestamp }
            val firstItem = sorted.firstOrNull() ?: return@forEach
            val baseCal = Calendar.getInstance().apply { timeInMillis = firstItem.timestamp }
            
            val day = baseCal.get(Calendar.DAY_OF_MONTH)
            val closingDay = nubankAccount.closingDay
            
            // Purchases made on or after the closing day keep the same day in each following month
            if (day >= closingDay) {
                sorted.forEach { item ->
                    val installmentNum = item.installmentCurrent
                    val calTarget = baseCal.clone() as Calendar
                    // Installment 1 stays in the first purchase's month. A purchase on Jan 31 puts
                    // installment 2 on the last day of February.
                    calTarget.add(Calendar.MONTH, installmentNum - 1)
                    
                    val maxDay = calTarget.getActualMaximum(Calendar.DAY_OF_MONTH)
                    calTarget.set(Calendar.DAY_OF_MONTH, day.coerceAtMost(maxDay))
                    
                    val itemCal = Calendar.getInstance().apply { timeInMillis = item.timestamp }
                    
                    // Only the calendar date is compared, so an item on the right day but at a
                    // different time is left alone.
                    if (itemCal.get(Calendar.MONTH) != calTarget.get(Calendar.MONTH) ||
                        itemCal.get(Calendar.YEAR) != calTarget.get(Calendar.YEAR) ||
                        itemCal.get(Calendar.DAY_OF_MONTH) != calTarget.get(Calendar.DAY_OF_MONTH)) {
                        
                        // The timestamp and the due date both receive the realigned instant, which
                        // keeps the first purchase's time of day.
                        val updated = item.copy(timestamp = calTarget.timeInMillis, dueDate = calTarget.timeInMillis)
                        dao.updateTransaction(updated)
                    }
                }
            }
        }
        
        // Rebalance the stored current invoice against the open items of the active bill
        val activeDueCal = CreditCardBillingCycle.getActiveDueCalendar(nubankAccount.closingDay, nubankAccount.dueDay)
        val monthTarget = activeDueCal.get(Calendar.MONTH)
        val yearTarget = activeDueCal.get(Calendar.YEAR)
        
        // These are the transactions read before the realignment, so they carry their pre-update
        // timestamps.
        val openItems = transactions.filter { (it.accountId == nubankAccount.id || it.institution == Institution.NUBANK) && it.paymentMethod == PaymentMethod.CREDIT && it.type == TransactionType.EXPENSE && !it.isPaid
        }
        
        val billItems = openItems.filter { item ->
            val (m, y) = CreditCardBillingCycle.calculateInvoiceForPurchase(item.timestamp, nubankAccount.closingDay, nubankAccount.dueDay)
            m == monthTarget && y == yearTarget
        }
        
        val billTotal = billItems.sumOf { it.amount }
        
        val currCal = Calendar.getInstance()
        // These are open purchases dated this calendar month on or after the closing day.
        val currItems = openItems.filter { item ->
            val cal = Calendar.getInstance().apply { timeInMillis = item.timestamp }
            cal.get(Calendar.YEAR) == currCal.get(Calendar.YEAR) &&
            cal.get(Calendar.MONTH) == currCal.get(Calendar.MONTH) &&
            cal.get(Calendar.DAY_OF_MONTH) >= nubankAccount.closingDay
        }
        val currTotal = currItems.sumOf { it.amount }
        
        // The stored invoice is only ever lowered, and only when it exceeds the open bill total
        // and there are post-closing purchases this month.
        if (billTotal > 0 && nubankAccount.currentInvoice > billTotal && currTotal > 0) {
            // Subtracts this month's post-closing purchases but never goes below the bill total.
            // For example, invoice 1500, bill 1000 and current 300 give 1200, while current 700
            // gives 1000.
            val balancedValue = (nubankAccount.currentInvoice - currTotal).coerceAtLeast(billTotal)
            dao.updateAccount(nubankAccount.copy(currentInvoice = balancedValue))
        }
    }

    // --- Reopen paid card transactions whose invoice has not closed yet ---
    private suspend fun sanitizeCreditCardOpenTransactions() {
        val accounts = dao.getAccountsList()
        val creditCardAccounts = accounts.filter { it.type == AccountType.CREDIT_CARD }
        if (creditCardAccounts.isEmpty()) return
        
        val transactions = dao.getTransactionsList()
        val transactionsToUpdate = mutableListOf<TransactionEntity>()
        val nowCal = Calendar.getInstance()
        
        transactions.forEach { t ->
            if (t.type == TransactionType.EXPENSE && t.paymentMethod == PaymentMethod.CREDIT) {
                // Each transaction uses the first card account matching its id or institution, and
                // unmatched ones are skipped.
                val acc = creditCardAccounts.find { it.id == t.accountId || it.institution == t.institution } ?: return@forEach
                val (billM, billY) = CreditCardBillingCycle.calculateInvoiceForPurchase(t.timestamp, acc.closingDay, acc.dueDay)
                val billInfo = CreditCardBillingCycle.getInvoiceInfo(billM, billY, acc.closingDay, acc.dueDay)
                
                val cutoffCal = Calendar.getInstance().apply {
                    set(billInfo.closeYear, billInfo.closeMonth, acc.closingDay.coerceIn(1, this.getActualMaximum(Calendar.DAY_OF_MONTH)), 23, 59, 59)
                }
                
                // This only turns paid items back to unpaid and never marks anything paid.
                if (nowCal.before(cutoffCal) && t.isPaid) {
                    transactionsToUpdate.add(t.copy(isPaid = false))
                }
            }
        }
        
        transactionsToUpdate.forEach { dao.updateTransaction(it) }
    }

}
