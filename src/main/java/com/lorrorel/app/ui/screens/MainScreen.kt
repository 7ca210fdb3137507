package com.lorrorel.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.ui.MainViewModel
import java.util.Calendar
import java.util.Locale

internal val ptBr = Locale.forLanguageTag("pt-BR")

internal fun money(value: Double) = "R$ " + String.format(ptBr, "%.2f", value)

/** Tela principal: aviso de status sobre a lista de lançamentos, mais recentes primeiro. */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    val transactions by viewModel.transactions.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val banner by viewModel.statusBanner.collectAsState()
    var txToDelete by remember { mutableStateOf<TransactionEntity?>(null) }
    var txToEdit by remember { mutableStateOf<TransactionEntity?>(null) }
    var invoiceCard by remember { mutableStateOf<AccountEntity?>(null) }
    val billToPayState = remember { mutableStateOf<TransactionEntity?>(null) }
    val txToLinkOriginState = remember { mutableStateOf<TransactionEntity?>(null) }
    val list = transactions.sortedWith(TransactionTimestampDescendingComparator())

    MaterialTheme(colorScheme = lightColorScheme()) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                banner?.let { text ->
                    Surface(
                        Modifier.fillMaxWidth().clickable { viewModel.clearBanner() },
                        color = MaterialTheme.colorScheme.primaryContainer
                    ) { Text(text, Modifier.padding(12.dp)) }
                }
                if (list.isEmpty()) {
                    Text("Nenhum lançamento registrado.", Modifier.padding(16.dp))
                }
                val content = TransactionsByDayItemContent(
                    list, { txToDelete = it }, { txToEdit = it }, accounts, { invoiceCard = it },
                    billToPayState, txToLinkOriginState
                )
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        count = list.size,
                        key = TransactionsByDayItemKey({ (it as TransactionEntity).id }, list),
                        contentType = TransactionsByDayItemContentType({ "transaction" }, list)
                    ) { index -> content(this, index) }
                }
            }

            txToDelete?.let { tx ->
                AlertDialog(
                    onDismissRequest = { txToDelete = null },
                    title = { Text("Excluir lançamento") },
                    text = { Text("Excluir \"${tx.description}\" (${money(tx.amount)})?") },
                    confirmButton = { TextButton(onClick = { viewModel.deleteTransaction(tx); txToDelete = null }) { Text("Confirmar") } },
                    dismissButton = { TextButton(onClick = { txToDelete = null }) { Text("Cancelar") } }
                )
            }

            txToEdit?.let { tx ->
                var title by remember(tx) { mutableStateOf(tx.description) }
                var amount by remember(tx) { mutableStateOf(String.format(ptBr, "%.2f", tx.amount)) }
                AlertDialog(
                    onDismissRequest = { txToEdit = null },
                    title = { Text("Editar lançamento") },
                    text = {
                        Column {
                            OutlinedTextField(title, { title = it }, label = { Text("Título") })
                            OutlinedTextField(amount, { amount = it }, label = { Text("Valor") })
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            val value = amount.replace(",", ".").toDoubleOrNull() ?: tx.amount
                            viewModel.updateTransactionDetails(
                                tx, title, value, tx.type, tx.isVariableAmount, tx.dueDate ?: tx.timestamp,
                                tx.expenseType, tx.expenseSubtype, accounts.find { it.id == tx.accountId }, tx.isPaid
                            )
                            txToEdit = null
                        }) { Text("Salvar") }
                    },
                    dismissButton = { TextButton(onClick = { txToEdit = null }) { Text("Cancelar") } }
                )
            }

            billToPayState.value?.let { tx ->
                var amount by remember(tx) { mutableStateOf(String.format(ptBr, "%.2f", tx.amount)) }
                AlertDialog(
                    onDismissRequest = { billToPayState.value = null },
                    title = { Text("Pagar conta") },
                    text = { OutlinedTextField(amount, { amount = it }, label = { Text("Valor pago") }) },
                    confirmButton = {
                        TextButton(onClick = {
                            viewModel.markBillAsPaid(tx, amount.replace(",", ".").toDoubleOrNull() ?: tx.amount)
                            billToPayState.value = null
                        }) { Text("Confirmar pagamento") }
                    },
                    dismissButton = { TextButton(onClick = { billToPayState.value = null }) { Text("Cancelar") } }
                )
            }

            txToLinkOriginState.value?.let { tx ->
                AlertDialog(
                    onDismissRequest = { txToLinkOriginState.value = null },
                    title = { Text("Vincular conta de origem") },
                    text = {
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            accounts.filter { it.id != tx.accountId }.forEach { account ->
                                TextButton(onClick = {
                                    viewModel.linkTransferOriginAccount(tx, account)
                                    txToLinkOriginState.value = null
                                }) { Text(account.name) }
                            }
                        }
                    },
                    confirmButton = { TextButton(onClick = { txToLinkOriginState.value = null }) { Text("Cancelar") } }
                )
            }

            invoiceCard?.let { selected ->
                val card = accounts.find { it.id == selected.id } ?: selected
                val due = CreditCardBillingCycle.getActiveDueCalendar(card.closingDay, card.dueDay)
                val dueMonth = due.get(Calendar.MONTH)
                val dueYear = due.get(Calendar.YEAR)
                val info = CreditCardBillingCycle.getInvoiceInfo(dueMonth, dueYear, card.closingDay, card.dueDay)
                val openItems = transactions.filter {
                    it.accountId == card.id && !it.isPaid && it.type == TransactionType.EXPENSE &&
                        it.paymentMethod == PaymentMethod.CREDIT &&
                        CreditCardBillingCycle.calculateInvoiceForPurchase(it.timestamp, card.closingDay, card.dueDay) == Pair(dueMonth, dueYear)
                }
                AlertDialog(
                    onDismissRequest = { invoiceCard = null },
                    title = { Text("Fatura ${card.name}") },
                    text = {
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            Text(info.periodFormatted)
                            Text("Vence em " + info.dueDateFormatted)
                            Text("Total: " + money(card.currentInvoice))
                            openItems.forEach { Text("${it.description}: ${money(it.amount)}") }
                            accounts.filter { it.type != AccountType.CREDIT_CARD }.forEach { source ->
                                TextButton(onClick = {
                                    viewModel.payCreditCardInvoice(card, source, card.currentInvoice, openItems)
                                    invoiceCard = null
                                }) { Text("Pagar com ${source.name}") }
                            }
                        }
                    },
                    confirmButton = { TextButton(onClick = { invoiceCard = null }) { Text("Fechar") } }
                )
            }
        }
    }
}
