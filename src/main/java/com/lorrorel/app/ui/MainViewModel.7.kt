package com.lorrorel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.local.DespesasDatabase
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = DespesasDatabase.getDatabase(application).despesasDao()

    private val _statusBanner = MutableStateFlow<String?>(null)

    // Operações
    /**
     * Quita todas as parcelas pendentes de uma série recorrente, marcando-as como pagas
     * na data atual e acrescentando "(Quitado)" à descrição.
     * Aplica opcionalmente um valor final com desconto, dividido igualmente entre as parcelas,
     * e lança cada parcela na conta vinculada.
     */
public fun payRemainingInstallments(groupId: String, finalDiscountedAmount: Double?) {
        viewModelScope.launch {
            val allTx = dao.getTransactionsList()
            // Busca todas as transações pendentes vinculadas a esta série
            val pendingTx = allTx.filter { it.recurringGroupId == groupId && !it.isPaid }
            // Returning on an empty series also keeps totalCount above zero for the division
            // below.
            if (pendingTx.isEmpty()) {
                _statusBanner.value = "Todas as parcelas desta série já estão pagas."
                return@launch
            }

            val totalCount = pendingTx.size
            val originalTotalAmount = pendingTx.sumOf { it.amount }
            // The final amount is split evenly across the pending installments. For example, three
            // pending installments of 100 with a final amount of 240 become 80 each.
            val finalAmountToPay = finalDiscountedAmount ?: originalTotalAmount

            // Divide o valor final quitado igualmente entre as parcelas pendentes
            val paidInstallmentAmount = finalAmountToPay / totalCount

            val now = System.currentTimeMillis()

            for (tx in pendingTx) {
                // Any existing "(Quitado)" suffix is stripped before appending, so the description
                // never gets the suffix twice.
                val updatedTx = tx.copy(
                    description = tx.description.replace(Regex("\\s*\\(Quitado\\)$"), "") + " (Quitado)",
                    amount = paidInstallmentAmount,
                    date = now,
                    paidDate = now,
                    isPaid = true
                )
                dao.updateTransaction(updatedTx)

                // Lança o valor na conta vinculada (ou na conta da instituição)
                val account = dao.getAccountById(updatedTx.accountId)
                    ?: dao.getAccountByInstitution(updatedTx.institution)

                // With no matching account, the installment is still marked paid, but no balance
                // changes.
                account?.let { acc ->
                    val updatedAcc = when {
                        // Credit purchases on a credit card add to the card's invoice instead of
                        // its balance. This case is checked before the expense case, so such
                        // expenses never reach applyExpenseToAccount.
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

            // The discount appears in the message only when the final amount is below the original
            // total. A larger final amount is still applied, without mention.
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
public fun payCreditCardInvoice(
        cardAccount: AccountEntity,
        sourceAccount: AccountEntity,
        amountToPay: Double,
        invoiceTransactions: List<TransactionEntity>
    ) {
        viewModelScope.launch {
            // The invoice total comes from the caller's cardAccount, not from a fresh database
            // read.
            val totalInvoiceAmount = cardAccount.currentInvoice
            
            // 1. Debita a conta de origem
            val updatedSourceAcc = applyExpenseToAccount(sourceAccount, amountToPay)
            dao.updateAccount(updatedSourceAcc)

            // 2. Atualiza o valor pendente total da fatura no plástico
            val newInvoice = maxOf(0.0, totalInvoiceAmount - amountToPay)
            // An invoice of 500 paid with 200 leaves 300 and gives pctPaid 0.4, so each
            // transaction drops to 40% of its amount. A zero invoice counts as fully paid.
            // Overpaying keeps amounts unchanged, and newInvoice is clamped to 0.
            val pctPaid = if (totalInvoiceAmount > 0) (amountToPay / totalInvoiceAmount) else 1.0

            dao.updateAccount(cardAccount.copy(currentInvoice = newInvoice))

            // 3. Baixa individualmente todos os gastos pendentes desta fatura do cartão
            invoiceTransactions.forEach { t ->
                val tPaid = t.copy(
                    isPaid = true,
                    amount = if (pctPaid < 1.0) t.amount * pctPaid else t.amount,
                    date = System.currentTimeMillis()
                )
                dao.updateTransaction(tPaid)
            }

            val pctStr = String.format(Locale.US, "%.1f", pctPaid * 100)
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
public fun clearAllTransactions() {
        viewModelScope.launch {
            dao.deleteAllTransactions()
            _statusBanner.value = "Todos os lançamentos foram limpos!"
        }
    }

}
