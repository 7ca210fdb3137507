/*
 * Builds the main screen in Compose, plus helpers the other pages share: pt-BR money, amount and
 * date text, invoice status, and grouping of transactions by day. MainScreen collects the view
 * model's transaction, account, duplicate and banner flows. It keeps in remembered state which
 * dialog is open and for which transaction or card. Drawer buttons, tabs and page rows only set
 * that state. The dialogs at the bottom of the theme read it and call the view model. Each dialog
 * sets its own state back to null or false when it finishes, and that is what closes it.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.CreditCardInvoiceInfo
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.ui.MainViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Every amount, money and date text in these screens goes through this locale, so the decimal
 * separator is a comma.
 */
internal val ptBr = Locale.forLanguageTag("pt-BR")

/** "1234,50": the amount as the fields show and take it. */
internal fun amountText(value: Double): String = String.format(ptBr, "%.2f", value)

/**
 * Has no thousands grouping, because amountText uses plain %.2f: 1234.5 becomes "R$ 1234,50".
 */
internal fun money(value: Double) = "R$ " + amountText(value)

/** Reads "12,50" or "12.50"; null when the text is not a number. */
internal fun parseAmount(text: String): Double? = text.trim().replace(",", ".").toDoubleOrNull()

/**
 * Builds a new formatter on each call and uses the device's default time zone.
 */
internal fun dateText(millis: Long): String = SimpleDateFormat("dd/MM/yyyy", ptBr).format(Date(millis))

/**
 * Order matters. The pager's page count is this list's size, and MainScreen's when(page) maps
 * index 0 to Lançamentos through 4 to Assistente, with every other index (5) going to
 * SettingsPage. Adding or reordering a title needs the same change there.
 */
internal val pageTitles = listOf("Lançamentos", "Contas", "Categorias", "Resumo", "Assistente", "Ajustes")

/** Tela principal: barra com menu e saldo, aviso de status, abas e páginas, gaveta e diálogos. */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // The four collected flows drive recomposition. Every dialog below reads these current lists,
    // not copies taken when it opened.
    val transactions by viewModel.transactions.collectAsState()
    val accounts by viewModel.accounts.collectAsState()
    val duplicates by viewModel.duplicateCandidates.collectAsState()
    val banner by viewModel.statusBanner.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val mainPagerState = rememberPagerState { pageTitles.size }
    val scope = rememberCoroutineScope()
    // Holds the transaction the form should edit. onEdit sets it together with showAddBillDialog,
    // and closing the form resets it to null.
    val txPendingEdit = remember { mutableStateOf<TransactionEntity?>(null) }
    val showAddBillDialog = remember { mutableStateOf(false) }
    val selectedCardForInvoice = remember { mutableStateOf<AccountEntity?>(null) }
    val showDuplicateReviewDialog = remember { mutableStateOf(false) }
    // Held as a delegated var because only this function sets it. billToPayState and
    // txToLinkOriginState stay MutableState objects so TransactionsPage rows can set them
    // directly.
    var txToDelete by remember { mutableStateOf<TransactionEntity?>(null) }
    val billToPayState = remember { mutableStateOf<TransactionEntity?>(null) }
    val txToLinkOriginState = remember { mutableStateOf<TransactionEntity?>(null) }
    // Only accounts flagged includeInOverallBalance count. With no such accounts the sum is 0.0
    // and the bar shows "R$ 0,00".
    val total = accounts.filter { it.includeInOverallBalance }.sumOf { it.balance }

    MaterialTheme(colorScheme = lightColorScheme()) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            gesturesEnabled = drawerState.isOpen,
            drawerContent = {
                ModalDrawerSheet {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp)) {
                        // Each drawer action runs in the remembered coroutine scope and hands its
                        // helper the drawer state plus the state it should change.
                        TextButton(onClick = { scope.launch { closeDrawerAndAddBill(drawerState, txPendingEdit, showAddBillDialog) } }) {
                            Text("Novo lançamento")
                        }
                        // One drawer entry per page, in pageTitles order, so index is the pager
                        // page to go to.
                        pageTitles.forEachIndexed { index, title ->
                            TextButton(onClick = { scope.launch { closeDrawerAndScrollToTab(drawerState, mainPagerState, index) } }) { Text(title) }
                        }
                        // Only CREDIT_CARD accounts get an invoice entry. The list is rebuilt from
                        // the accounts flow on each recomposition.
                        accounts.filter { it.type == AccountType.CREDIT_CARD }.forEach { card ->
                            TextButton(onClick = { scope.launch { closeDrawerAndSelectCard(drawerState, card, selectedCardForInvoice) } }) {
                                Text("Fatura ${card.name}")
                            }
                        }
                        TextButton(onClick = { scope.launch { closeDrawerAndShowDuplicateReview(drawerState, showDuplicateReviewDialog) } }) {
                            // The count comes from the same duplicateCandidates flow that
                            // DuplicateReviewDialog lists.
                            Text("Revisar duplicados (${duplicates.size})")
                        }
                        TextButton(onClick = { scope.launch { closeDrawer(drawerState) } }) { Text("Fechar menu") }
                    }
                }
            }
        ) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(onClick = { scope.launch { openDrawer(drawerState) } }) {
                            Text("Menu", color = MaterialTheme.colorScheme.onPrimary)
                        }
                        Text(
                            "Saldo total: " + money(total),
                            Modifier.clickable { scope.launch { scrollToSecondPage(mainPagerState) } }.padding(12.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    // The banner shows only while statusBanner is non-null. A tap calls
                    // clearBanner, and the banner goes away when the flow next emits null.
                    banner?.let { text ->
                        Surface(
                            Modifier.fillMaxWidth().clickable { viewModel.clearBanner() },
                            color = MaterialTheme.colorScheme.primaryContainer
                        ) { Text(text, Modifier.padding(12.dp)) }
                    }
                    // Selection follows the pager's currentPage, so swiping and tapping a tab keep
                    // the row and the pager in step.
                    ScrollableTabRow(selectedTabIndex = mainPagerState.currentPage) {
                        pageTitles.forEachIndexed { index, title ->
                            Tab(
                                selected = mainPagerState.currentPage == index,
                                onClick = { scope.launch { scrollToTab(mainPagerState, index) } },
                                text = { Text(title) }
                            )
                        }
                    }
                    // weight(1f) gives the pager whatever height is left after the top bar, the
                    // banner and the tabs.
                    HorizontalPager(mainPagerState, Modifier.fillMaxWidth().weight(1f)) { page ->
                        when (page) {
                            // Page 0 gets callbacks, not the view model. Each one only sets one of
                            // the dialog states above, and the dialogs act on it.
                            0 -> TransactionsPage(
                                transactions, accounts, { txToDelete = it },
                                { txPendingEdit.value = it; showAddBillDialog.value = true },
                                { selectedCardForInvoice.value = it }, billToPayState, txToLinkOriginState
                            )
                            1 -> AccountsPage(viewModel) { selectedCardForInvoice.value = it }
                            2 -> CategoriesPage(viewModel)
                            3 -> SummaryPage(viewModel)
                            4 -> AssistantPage(viewModel)
                            else -> SettingsPage(viewModel)
                        }
                    }
                }
            }
        }

        // The dialogs are composed after the drawer, inside the same theme, so they draw above the
        // pages. More than one can be shown when more than one state is set.
        if (showAddBillDialog.value) {
            // The callback always resets both the flag and the edit target. Only when saved is
            // true does it also launch scrollToFirstPage.
            TransactionFormDialog(viewModel, txPendingEdit.value) { saved ->
                showAddBillDialog.value = false
                txPendingEdit.value = null
                if (saved) scope.launch { scrollToFirstPage(mainPagerState) }
            }
        }

        txToDelete?.let { tx ->
            val seriesSize = tx.recurringGroupId?.let { group -> transactions.count { it.recurringGroupId == group } } ?: 0
            AlertDialog(
                onDismissRequest = { txToDelete = null },
                title = { Text("Excluir lançamento") },
                text = {
                    Column {
                        Text("Excluir \"${tx.description}\" (${money(tx.amount)})?")
                        if (seriesSize > 1) {
                            // Every button sets txToDelete to null after its view-model call, and
                            // that closes the dialog.
                            TextButton(onClick = { viewModel.deleteTransactionGroup(tx); txToDelete = null }) { Text("Excluir série") }
                            TextButton(onClick = { viewModel.deletePendingInstallments(tx); txToDelete = null }) { Text("Excluir pendentes") }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { viewModel.deleteTransaction(tx); txToDelete = null }) { Text("Confirmar") } },
                dismissButton = { TextButton(onClick = { txToDelete = null }) { Text("Cancelar") } }
            )
        }

        billToPayState.value?.let { tx ->
            var amount by remember(tx) { mutableStateOf(amountText(tx.amount)) }
            AlertDialog(
                onDismissRequest = { billToPayState.value = null },
                title = { Text("Pagar conta") },
                text = { OutlinedTextField(amount, { amount = it }, label = { Text("Valor pago") }) },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.markBillAsPaid(tx, parseAmount(amount) ?: tx.amount)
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
                        // The transaction's own account is left out, so it cannot be chosen as its
                        // own origin.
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

        if (showDuplicateReviewDialog.value) {
            DuplicateReviewDialog(viewModel, showDuplicateReviewDialog)
        }

        selectedCardForInvoice.value?.let { selected ->
            val card = accounts.find { it.id == selected.id } ?: selected
            // The active due date fixes which invoice is shown. Its Calendar month is zero-based,
            // and the same value feeds getInvoiceInfo and the purchase match below.
            val due = CreditCardBillingCycle.getActiveDueCalendar(card.closingDay, card.dueDay)
            val dueMonth = due.get(Calendar.MONTH)
            val dueYear = due.get(Calendar.YEAR)
            val info = CreditCardBillingCycle.getInvoiceInfo(dueMonth, dueYear, card.closingDay, card.dueDay)
            val status = invoiceStatus(info)
            // An open item is an unpaid CREDIT expense on this card whose invoice pair from
            // calculateInvoiceForPurchase equals (dueMonth, dueYear). The match only works if that
            // function returns the same zero-based Calendar month.
            val openItems = transactions.filter {
                it.accountId == card.id && !it.isPaid && it.type == TransactionType.EXPENSE &&
                    it.paymentMethod == PaymentMethod.CREDIT &&
                    CreditCardBillingCycle.calculateInvoiceForPurchase(it.timestamp, card.closingDay, card.dueDay) == Pair(dueMonth, dueYear)
            }
            AlertDialog(
                onDismissRequest = { selectedCardForInvoice.value = null },
                title = { Text("Fatura ${card.name}") },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        Text(status.statusText, color = status.statusColor, fontWeight = FontWeight.Bold)
                        Text(info.periodFormatted)
                        Text("Vence em " + info.dueDateFormatted)
                        // The total shown and paid is the card's currentInvoice, not the sum of
                        // openItems.
                        Text("Total: " + money(card.currentInvoice))
                        openItems.forEach { Text("${it.description}: ${money(it.amount)}") }
                        // Any non-card account can pay. The call passes the card, the chosen
                        // source, currentInvoice and the open items, then closes the dialog.
                        accounts.filter { it.type != AccountType.CREDIT_CARD }.forEach { source ->
                            TextButton(onClick = {
                                viewModel.payCreditCardInvoice(card, source, card.currentInvoice, openItems)
                                selectedCardForInvoice.value = null
                            }) { Text("Pagar com ${source.name}") }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { selectedCardForInvoice.value = null }) { Text("Fechar") } }
            )
        }
    }
}

/** The invoice is closed from its closing day (clamped to the month's length) until it is due. */
internal fun invoiceStatus(info: CreditCardInvoiceInfo): InvoiceStatusInfo {
    // clear() zeroes the time fields, so the closing instant is midnight, in the default time
    // zone, at the start of the closing day. info.closeMonth goes straight into Calendar.set, so
    // it must be zero-based.
    val closing = Calendar.getInstance().apply {
        // Day 1 is set first, so getActualMaximum reads the length of the closing month itself. A
        // closingDay of 31 in a 30-day month becomes 30.
        clear()
        set(info.closeYear, info.closeMonth, 1)
        set(Calendar.DAY_OF_MONTH, info.closingDay.coerceIn(1, getActualMaximum(Calendar.DAY_OF_MONTH)))
    }
    // The invoice counts as closed from that midnight onward, including the closing day itself.
    // Before it, the invoice is open.
    return if (!Calendar.getInstance().before(closing)) {
        InvoiceStatusInfo(true, "Fatura fechada", Color(0xFFC62828))
    } else {
        InvoiceStatusInfo(false, "Fatura aberta", Color(0xFF2E7D32))
    }
}

/** Groups the list (newest first) by calendar day, keeping that order. */
internal fun groupByDay(sorted: List<TransactionEntity>): List<DayTransactionGroup> {
    // The key uses Locale.US so the digits are plain ASCII and toInt() works: yyyyMMdd becomes one
    // eight-digit Int per calendar day, in the default time zone.
    val dayKey = SimpleDateFormat("yyyyMMdd", Locale.US)
    val label = SimpleDateFormat("EEE, dd/MM/yyyy", ptBr)
    // groupBy keeps the order in which each key first appears, so days come out in the order of
    // the sorted input. The label comes from the day's first transaction. TRANSFER entries count
    // toward countLabel but toward neither total.
    return sorted.groupBy { dayKey.format(Date(it.timestamp)).toInt() }.map { (day, txs) ->
        DayTransactionGroup(
            dayKey = day,
            dateLabel = label.format(Date(txs.first().timestamp)),
            countLabel = if (txs.size == 1) "1 lançamento" else "${txs.size} lançamentos",
            totalExpense = txs.filter { it.type == TransactionType.EXPENSE }.sumOf { it.amount },
            totalIncome = txs.filter { it.type == TransactionType.INCOME }.sumOf { it.amount },
            transactions = txs
        )
    }
}

/** Lançamentos: um cabeçalho por dia, seguido das linhas daquele dia. */
@Composable
private fun TransactionsPage(
    transactions: List<TransactionEntity>,
    accounts: List<AccountEntity>,
    onDelete: (TransactionEntity) -> Unit,
    onEdit: (TransactionEntity) -> Unit,
    onOpenCardInvoice: (AccountEntity) -> Unit,
    billToPayState: MutableState<TransactionEntity?>,
    txToLinkOriginState: MutableState<TransactionEntity?>
) {
    // Regrouping runs only when the transactions list changes. The list is sorted with
    // TransactionTimestampDescendingComparator first, because groupByDay keeps the order it is
    // given.
    val groups = remember(transactions) { groupByDay(transactions.sortedWith(TransactionTimestampDescendingComparator())) }
    val listState = rememberLazyListState()
    // The list keeps its place by key, so a newer day added above would stay out of sight.
    LaunchedEffect(groups.firstOrNull()?.dayKey) { listState.scrollToItem(0) }
    LazyColumn(Modifier.fillMaxSize(), listState) {
        // An empty list shows only this placeholder. The forEach below then adds nothing.
        if (groups.isEmpty()) {
            item { Text("Nenhum lançamento registrado.", Modifier.padding(16.dp)) }
        }
        groups.forEach { group ->
            item(key = "day_${group.dayKey}", contentType = "day") {
                Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 12.dp, vertical = 6.dp)) {
                    Text(group.dateLabel, fontWeight = FontWeight.Bold)
                    Text("${group.countLabel} • Saídas ${money(group.totalExpense)} • Entradas ${money(group.totalIncome)}")
                }
            }
            // Built once per day group, with the callbacks and both dialog states, and then called
            // once for each row index.
            val content = TransactionsByDayItemContent(
                group.transactions, onDelete, onEdit, accounts, onOpenCardInvoice, billToPayState, txToLinkOriginState
            )
            // The row count is the group's size. The key and content-type helpers are given that
            // same list, so index i refers to the same transaction in all three.
            items(
                count = group.transactions.size,
                key = TransactionsByDayItemKey({ (it as TransactionEntity).id }, group.transactions),
                contentType = TransactionsByDayItemContentType({ "transaction" }, group.transactions)
            ) { index -> content(this, index) }
        }
    }
}

/** Revisão dos pares de possíveis duplicados apontados pelo VM. */
@Composable
private fun DuplicateReviewDialog(viewModel: MainViewModel, showDuplicateReviewDialog: MutableState<Boolean>) {
    // The dialog collects duplicateCandidates itself, so pairs resolved from inside it disappear
    // as the flow updates.
    val duplicates by viewModel.duplicateCandidates.collectAsState()
    AlertDialog(
        onDismissRequest = { showDuplicateReviewDialog.value = false },
        title = { Text("Possíveis duplicados") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // With no pairs, the text is shown and the bulk buttons below still appear.
                if (duplicates.isEmpty()) Text("Nenhum duplicado encontrado.")
                duplicates.forEach { pair ->
                    Text(pair.reason, fontWeight = FontWeight.Bold)
                    // Both members of the pair are listed with description, amount and date, so
                    // the user can compare them.
                    listOf(pair.original, pair.duplicate).forEach {
                        Text("${it.description} • ${money(it.amount)} • ${dateText(it.timestamp)}")
                    }
                    Row {
                        TextButton(onClick = { viewModel.markDuplicatePairAsLegitimate(pair) }) { Text("Manter ambos") }
                        // Only the duplicate's id is deleted. The original of the pair is kept.
                        TextButton(onClick = { viewModel.deleteDuplicateTransactions(listOf(pair.duplicate.id)) }) { Text("Excluir duplicado") }
                    }
                }
                TextButton(onClick = { viewModel.scanForDuplicates() }) { Text("Procurar novamente") }
                TextButton(onClick = { viewModel.markAllDuplicatesAsLegitimate() }) { Text("Manter todos") }
                // Deletes the duplicate side of every listed pair in a single call.
                TextButton(onClick = { viewModel.deleteDuplicateTransactions(duplicates.map { it.duplicate.id }) }) { Text("Excluir todos") }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.dismissDuplicateCandidates()
                showDuplicateReviewDialog.value = false
            }) { Text("Fechar") }
        }
    )
}
