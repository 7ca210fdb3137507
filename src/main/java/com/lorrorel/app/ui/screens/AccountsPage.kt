/*
 * Accounts screen. It collects the accounts flow and draws one card per account, with actions that
 * call the view model directly. Which dialog is open is kept in local remembered state: two flags,
 * plus the account being edited or deleted. Each dialog is composed after the list while its state
 * is set, and its close callback clears that state. The dialog fields hold raw text that is parsed
 * only on confirm. If a value does not parse, the new-account dialog falls back to fixed defaults
 * and the edit dialog keeps the account's current value.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.ui.MainViewModel
import com.lorrorel.app.ui.updateAccountDetails
import kotlinx.coroutines.launch

/** Contas: um cartão por conta com suas ações, mais "Nova conta" e "Transferir". */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AccountsPage(viewModel: MainViewModel, onOpenInvoice: (AccountEntity) -> Unit) {
    // collectAsState recomposes the page each time the flow emits a new list.
    val accounts by viewModel.accounts.collectAsState()
    var showNew by remember { mutableStateOf(false) }
    var showTransfer by remember { mutableStateOf(false) }
    // Holds the AccountEntity captured at click time. The open dialog does not pick up later
    // changes to that account.
    var editing by remember { mutableStateOf<AccountEntity?>(null) }
    var deleting by remember { mutableStateOf<AccountEntity?>(null) }

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row {
                TextButton(onClick = { showNew = true }) { Text("Nova conta") }
                TextButton(onClick = { showTransfer = true }) { Text("Transferir") }
            }
        }
        // Keying by id keeps each card's identity when the list changes. Ids are primary keys, so
        // the keys are unique.
        items(accounts, key = { it.id }) { account ->
            val isCard = account.type == AccountType.CREDIT_CARD
            Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(account.name, fontWeight = FontWeight.Bold)
                    Text("${account.type.label} • ${account.institution.displayName}")
                    Text("Saldo: " + money(account.balance))
                    // Invoice, limit and billing days only make sense for credit cards.
                    if (isCard) {
                        Text("Fatura: ${money(account.currentInvoice)} • Limite: ${money(account.creditLimit)}")
                        Text("Fecha dia ${account.closingDay} • Vence dia ${account.dueDay}")
                    }
                    // The overdraft line appears only when the account has a positive overdraft
                    // limit.
                    if (account.overdraftLimit > 0) {
                        Text("Cheque especial usado: ${money(account.overdraftUsed)} de ${money(account.overdraftLimit)}")
                    }
                    // toggleable makes the whole row clickable and gives it switch semantics. The
                    // Switch below has a null callback, so it only displays the state and a tap is
                    // not handled twice.
                    Row(
                        Modifier.fillMaxWidth().toggleable(account.includeInOverallBalance, role = Role.Switch) {
                            // it is the new value, the opposite of the current
                            // includeInOverallBalance.
                            viewModel.toggleAccountIncludeInBalance(account, it)
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Switch(account.includeInOverallBalance, null)
                        Text("Somar no saldo total", Modifier.padding(start = 8.dp))
                    }
                    FlowRow {
                        TextButton(onClick = { editing = account }) { Text("Editar") }
                        TextButton(onClick = { deleting = account }) { Text("Excluir") }
                        if (isCard) {
                            // Acts immediately, with no confirmation dialog.
                            TextButton(onClick = { viewModel.disableCreditCardOnAccount(account) }) { Text("Remover cartão") }
                            TextButton(onClick = { onOpenInvoice(account) }) { Text("Fatura") }
                        }
                    }
                }
            }
        }
    }

    // The onClose lambdas reset the flag or entity, which removes the dialog on the next
    // recomposition.
    if (showNew) NewAccountDialog(viewModel) { showNew = false }
    if (showTransfer) TransferDialog(viewModel, accounts) { showTransfer = false }
    editing?.let { EditAccountDialog(viewModel, it) { editing = null } }
    deleting?.let { account ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Excluir conta") },
            text = { Text("Excluir a conta \"${account.name}\"?") },
            confirmButton = { TextButton(onClick = { viewModel.deleteAccount(account); deleting = null }) { Text("Confirmar") } },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * New-account form. Every field is kept as text until Adicionar. The due day, closing day and
 * limit fields show for every account type and are always sent.
 */
@Composable
private fun NewAccountDialog(viewModel: MainViewModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var institution by remember { mutableStateOf(Institution.NUBANK) }
    var type by remember { mutableStateOf(AccountType.CHECKING) }
    var balance by remember { mutableStateOf("") }
    // Default days are a due day of 10 and a closing day of 1. The same numbers are used as
    // fallbacks when the text is not an integer: for example " 15 " trims to 15, while "abc" gives
    // 10.
    var dueDay by remember { mutableStateOf("10") }
    var closingDay by remember { mutableStateOf("1") }
    var limit by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Nova conta") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, label = { Text("Nome") })
                Picker("Instituição", Institution.entries, institution, { it.displayName }) { institution = it }
                Picker("Tipo", AccountType.entries, type, { it.label }) { type = it }
                OutlinedTextField(balance, { balance = it }, label = { Text("Saldo inicial") })
                OutlinedTextField(dueDay, { dueDay = it }, label = { Text("Dia do vencimento") })
                OutlinedTextField(closingDay, { closingDay = it }, label = { Text("Dia do fechamento") })
                OutlinedTextField(limit, { limit = it }, label = { Text("Limite de crédito") })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.addNewAccount(
                    name, institution, type, parseAmount(balance) ?: 0.0, dueDay.trim().toIntOrNull() ?: 10,
                    closingDay.trim().toIntOrNull() ?: 1, parseAmount(limit) ?: 0.0
                )
                onClose()
            }) { Text("Adicionar") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancelar") } }
    )
}

/**
 * Transfer form. It stores the chosen account ids rather than the entities, so from and to are
 * looked up again in the current list on each recomposition.
 */
@Composable
private fun TransferDialog(viewModel: MainViewModel, accounts: List<AccountEntity>, onClose: () -> Unit) {
    var fromId by remember { mutableStateOf<Long?>(null) }
    var toId by remember { mutableStateOf<Long?>(null) }
    var amount by remember { mutableStateOf("") }
    // If a chosen account leaves the list, find returns null and the confirm button disables
    // itself.
    val from = accounts.find { it.id == fromId }
    val to = accounts.find { it.id == toId }
    val value = parseAmount(amount)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Transferência") },
        text = {
            Column {
                Picker("De", accounts, from, { it.name }) { fromId = it.id }
                Picker("Para", accounts, to, { it.name }) { toId = it.id }
                OutlinedTextField(amount, { amount = it }, label = { Text("Valor") })
            }
        },
        confirmButton = {
            TextButton(enabled = from != null && to != null && value != null, onClick = {
                viewModel.performTransferBetweenAccounts(from!!, to!!, value!!)
                onClose()
            }) { Text("Confirmar") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancelar") } }
    )
}

/**
 * Edit form, seeded from the account when it first appears. On Salvar, any field whose text does
 * not parse falls back to the account's current value. The institution, overdraftUsed and
 * includeInOverallBalance are passed through unchanged.
 */
@Composable
private fun EditAccountDialog(viewModel: MainViewModel, account: AccountEntity, onClose: () -> Unit) {
    var name by remember { mutableStateOf(account.name) }
    var balance by remember { mutableStateOf(amountText(account.balance)) }
    var overdraft by remember { mutableStateOf(amountText(account.overdraftLimit)) }
    var invoice by remember { mutableStateOf(amountText(account.currentInvoice)) }
    var closingDay by remember { mutableStateOf(account.closingDay.toString()) }
    var dueDay by remember { mutableStateOf(account.dueDay.toString()) }
    var limit by remember { mutableStateOf(amountText(account.creditLimit)) }
    val isCard = account.type == AccountType.CREDIT_CARD
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Editar conta") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, label = { Text("Nome") })
                OutlinedTextField(balance, { balance = it }, label = { Text("Saldo") })
                OutlinedTextField(overdraft, { overdraft = it }, label = { Text("Limite do cheque especial") })
                // The card-only fields are hidden for other account types. Their initial values
                // are still sent on save, so those stored values stay as they are.
                if (isCard) {
                    OutlinedTextField(invoice, { invoice = it }, label = { Text("Fatura atual") })
                    OutlinedTextField(closingDay, { closingDay = it }, label = { Text("Dia do fechamento") })
                    OutlinedTextField(dueDay, { dueDay = it }, label = { Text("Dia do vencimento") })
                    OutlinedTextField(limit, { limit = it }, label = { Text("Limite de crédito") })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.viewModelScope.launch {
                    // Runs in the view model's scope, so the update outlives the dialog. onClose
                    // runs right after launch and does not wait for the update to finish.
                    viewModel.updateAccountDetails(
                        account, name, account.institution, parseAmount(balance) ?: account.balance,
                        parseAmount(overdraft) ?: account.overdraftLimit, account.overdraftUsed,
                        parseAmount(limit) ?: account.creditLimit, parseAmount(invoice) ?: account.currentInvoice,
                        dueDay.trim().toIntOrNull() ?: account.dueDay, closingDay.trim().toIntOrNull() ?: account.closingDay,
                        account.includeInOverallBalance
                    )
                }
                onClose()
            }) { Text("Salvar") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancelar") } }
    )
}
