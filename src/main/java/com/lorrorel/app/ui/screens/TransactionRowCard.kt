/*
 * Renders one transaction as a card: its text fields, a paid or pending line and a wrapping row of
 * action buttons, each wired to a callback from the caller. The card looks up the transaction's
 * account in the passed list only to decide whether to offer the invoice button.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType

/** Cartão de um lançamento com os botões de ação. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TransactionRowCard(
    tx: TransactionEntity,
    accounts: List<AccountEntity>,
    onBillToPay: () -> Unit,
    onLinkOrigin: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOpenCardInvoice: (AccountEntity) -> Unit
) {
    // Null when accountId matches none of the given accounts; then no Fatura button appears.
    val account = accounts.find { it.id == tx.accountId }
    Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(tx.description, fontWeight = FontWeight.Bold)
            Text(tx.merchant, style = MaterialTheme.typography.bodySmall)
            Text(money(tx.amount), fontWeight = FontWeight.Bold)
            Text(dateText(tx.timestamp))
            Text("${tx.expenseType} > ${tx.expenseSubtype}", style = MaterialTheme.typography.bodySmall)
            Text(if (tx.isPaid) "Pago" else "Pendente")
            // FlowRow wraps the buttons onto further lines when they do not fit; Editar and
            // Excluir always show, Pagar only while unpaid, Vincular origem only for income.
            FlowRow {
                TextButton(onClick = onEdit) { Text("Editar") }
                TextButton(onClick = onDelete) { Text("Excluir") }
                if (!tx.isPaid) TextButton(onClick = onBillToPay) { Text("Pagar") }
                if (tx.type == TransactionType.INCOME) TextButton(onClick = onLinkOrigin) { Text("Vincular origem") }
                if (account != null && account.type == AccountType.CREDIT_CARD) {
                    // The resolved account is handed over, so the caller need not look it up
                    // again.
                    TextButton(onClick = { onOpenCardInvoice(account) }) { Text("Fatura") }
                }
            }
        }
    }
}
