/*
 * Builds the summary page from the view model's transaction and account flows. It shows income,
 * expense and net bars for the last six months, spending per account, and installment series with
 * a settle dialog. The pure helpers monthStats, accountStat and installmentSeries turn the lists
 * into stat rows. They are recomputed on every recomposition of SummaryPage. Bars are scaled
 * against the single largest figure across all six months, so they compare with each other.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.ExpenseTaxonomy
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Calendar

/** Income, expense and net of each of the last 6 months, the current one first (offset 0). */
internal fun monthStats(transactions: List<TransactionEntity>): List<MonthChartStat> = (0 until 6).map { offset ->
    val month = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -offset) }
    // Only year and month are compared. The day set to 1 above just keeps the month arithmetic on
    // the first of the month.
    val inMonth = transactions.filter {
        val cal = Calendar.getInstance().apply { timeInMillis = it.timestamp }
        cal.get(Calendar.YEAR) == month.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == month.get(Calendar.MONTH)
    }
    val income = inMonth.filter { it.type == TransactionType.INCOME }.sumOf { it.amount }
    val expense = inMonth.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amount }
    // Net can be negative. The label is formatted in pt-BR, as in the other pages.
    MonthChartStat(SimpleDateFormat("MMM/yyyy", ptBr).format(month.time), offset, income, expense, income - expense)
}

/** Spending of one account; transfers out are those whose description names it as the origin. */
internal fun accountStat(account: AccountEntity, transactions: List<TransactionEntity>): AccountSpendingStat {
    // Only EXPENSE entries on this account count as spending. Income and transfers are left out of
    // the total, the counts and the average.
    val spent = transactions.filter { it.accountId == account.id && it.type == TransactionType.EXPENSE }
    val credit = spent.filter { it.paymentMethod == PaymentMethod.CREDIT }
    val debitPix = spent.filter { it.paymentMethod == PaymentMethod.DEBIT || it.paymentMethod == PaymentMethod.PIX }
    val total = spent.sumOf { it.amount }
    // Groups expenses by expenseType and sums each group. It sorts with
    // TripleSecondDescendingComparator, keeps three, and returns (type, sum) pairs. With fewer
    // than three types, fewer are returned.
    val top = spent.groupBy { it.expenseType }
        .map { (type, txs) -> Triple(type, txs.sumOf { it.amount }, ExpenseTaxonomy.colorFor(type)) }
        .sortedWith(TripleSecondDescendingComparator())
        .take(3)
        .map { it.first to it.second }
    return AccountSpendingStat(
        accountId = account.id,
        accountName = account.name,
        institution = account.institution,
        accountType = account.type,
        totalSpent = total,
        transactionCount = spent.size,
        creditSpent = credit.sumOf { it.amount },
        creditCount = credit.size,
        debitPixSpent = debitPix.sumOf { it.amount },
        debitPixCount = debitPix.size,
        transferredOut = transactions.filter {
            // Transfers are matched by description prefix, not by account id. For an account named
            // Carteira, "Transferência: Carteira -> Poupança" counts, and renaming the account
            // stops matching older transfers.
            it.type == TransactionType.TRANSFER && it.description.startsWith("Transferência: ${account.name} ->")
        }.sumOf { it.amount },
        avgTicket = if (spent.isEmpty()) 0.0 else total / spent.size,
        topCategories = top
    )
}

/** One entry per series (recurringGroupId) of more than one transaction. */
internal fun installmentSeries(transactions: List<TransactionEntity>): List<TupleInstallment> =
    transactions.filter { it.recurringGroupId != null }.groupBy { it.recurringGroupId }
        .filter { it.value.size > 1 }
        .map { (group, txs) ->
            val sorted = txs.sortedBy { it.installmentCurrent }
            // title and installmentAmount come from the entry with the lowest installmentCurrent.
            // remainingAmount sums the unpaid entries' own amounts: 3 of 10 paid at 100 each gives
            // 700.
            val paid = sorted.count { it.isPaid }
            TupleInstallment(
                groupId = group,
                title = sorted.first().description,
                paidCount = paid,
                totalCount = sorted.size,
                installmentAmount = sorted.first().amount,
                remainingAmount = sorted.filter { !it.isPaid }.sumOf { it.amount },
                isCompleted = paid == sorted.size
            )
        }

/** Resumo: meses, gastos por conta e parcelamentos, calculados dos fluxos do VM. */
@Composable
internal fun SummaryPage(viewModel: MainViewModel) {
    val transactions by viewModel.transactions.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    var settling by remember { mutableStateOf<TupleInstallment?>(null) }
    val months = monthStats(transactions)
    // Every bar divides by this. Falls back to 1.0 when all figures are zero or the list is empty,
    // so the division never uses zero. Net counts by its absolute value.
    val maxFigure = months.flatMap { listOf(it.income, it.expense, kotlin.math.abs(it.net)) }.maxOrNull()?.takeIf { it > 0 } ?: 1.0

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        item { Heading("Meses") }
        // Keys use the offset 0 to 5, which stays unique within the list.
        items(months, key = { "month_${it.offset}" }) { month ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text(month.label, fontWeight = FontWeight.Bold)
                Bar("Receitas ${money(month.income)}", month.income / maxFigure, Color(0xFF2E7D32))
                Bar("Despesas ${money(month.expense)}", month.expense / maxFigure, Color(0xFFC62828))
                // The net bar length uses the absolute value. Only the label shows whether the net
                // is negative.
                Bar("Saldo ${money(month.net)}", kotlin.math.abs(month.net) / maxFigure, Color(0xFF1565C0))
            }
        }
        item { Heading("Contas") }
        // One stat per loaded account, with keys built from accountId.
        items(accounts.map { accountStat(it, transactions) }, key = { "account_${it.accountId}" }) { stat ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text("${stat.accountName} (${stat.institution.displayName}, ${stat.accountType.label})", fontWeight = FontWeight.Bold)
                Text("Gasto: ${money(stat.totalSpent)} em ${stat.transactionCount} lançamentos • ticket médio ${money(stat.avgTicket)}")
                Text("Crédito: ${money(stat.creditSpent)} (${stat.creditCount}) • Débito/Pix: ${money(stat.debitPixSpent)} (${stat.debitPixCount})")
                Text("Transferido: ${money(stat.transferredOut)}")
                stat.topCategories.forEach { (name, total) -> Text("• $name: ${money(total)}") }
            }
        }
        item { Heading("Parcelamentos") }
        // Only series with more than one transaction appear, keyed by group id.
        items(installmentSeries(transactions), key = { "series_${it.groupId}" }) { series ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text(series.title, fontWeight = FontWeight.Bold)
                Text("${series.paidCount}/${series.totalCount} pagas • parcela ${money(series.installmentAmount)}")
                if (series.isCompleted) {
                    Text("Quitado", color = Color(0xFF2E7D32))
                } else {
                    Text("Restante: ${money(series.remainingAmount)}")
                    // Settle is offered only for series that still have unpaid entries.
                    TextButton(onClick = { settling = series }) { Text("Quitar") }
                }
            }
        }
    }

    settling?.let { series ->
        var finalAmount by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { settling = null },
            title = { Text("Quitar ${series.title}") },
            text = {
                Column {
                    Text("Restante: ${money(series.remainingAmount)}")
                    OutlinedTextField(finalAmount, { finalAmount = it }, label = { Text("Valor final (com desconto)") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.payRemainingInstallments(series.groupId!!, parseAmount(finalAmount))
                    settling = null
                }) { Text("Confirmar") }
            },
            dismissButton = { TextButton(onClick = { settling = null }) { Text("Cancelar") } }
        )
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, Modifier.padding(top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun Bar(label: String, fraction: Double, color: Color) {
    Text(label)
    // The width fraction is clamped to 0.01..1, so a zero figure still draws a thin bar. For 250
    // against a maximum of 1000 the fraction is 0.25.
    Box(Modifier.fillMaxWidth(fraction.toFloat().coerceIn(0.01f, 1f)).height(8.dp).background(color))
}
