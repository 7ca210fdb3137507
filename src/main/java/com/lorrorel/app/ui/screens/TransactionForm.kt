/*
 * Builds the add-or-edit dialog for a transaction and the small input widgets it uses.
 * TransactionFormDialog keeps every field as remembered state seeded from the entity being edited.
 * On each recomposition it derives the shown category, subcategory and account from the view
 * model's lists. On Salvar it turns the typed date into millis and hands everything to one of two
 * view-model calls. Picker and CheckRow are plain choice and toggle rows; WheelPicker is a
 * scrolling list whose centered row becomes the selection once scrolling stops.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.ui.LaunchMode
import com.lorrorel.app.ui.MainViewModel
import com.lorrorel.app.ui.RecurrenceFrequency
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * One form adds (editing null: addCompleteTransaction) and edits (updateTransactionDetails).
 * onDone(true) after saving, onDone(false) on cancel.
 */
@Composable
internal fun TransactionFormDialog(viewModel: MainViewModel, editing: TransactionEntity?, onDone: (Boolean) -> Unit) {
    // Collected as state, so the dialog recomposes and re-derives its defaults whenever accounts,
    // categories or subcategories change.
    val accounts by viewModel.accounts.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val subcategories by viewModel.subcategories.collectAsState()
    // Captured once, so a new entry's default date and the fallback date used on save are the same
    // instant while the dialog stays open.
    val now = remember { System.currentTimeMillis() }
    // Fields are seeded from editing only on first composition; a different editing value passed
    // later does not reseed them.
    var title by remember { mutableStateOf(editing?.description ?: "") }
    var amount by remember { mutableStateOf(editing?.let { amountText(it.amount) } ?: "") }
    var type by remember { mutableStateOf(editing?.type ?: TransactionType.EXPENSE) }
    var accountId by remember { mutableStateOf(editing?.accountId) }
    var method by remember { mutableStateOf(editing?.paymentMethod ?: PaymentMethod.DEBIT) }
    var categoryName by remember { mutableStateOf(editing?.expenseType) }
    var subcategoryName by remember { mutableStateOf(editing?.expenseSubtype) }
    var date by remember { mutableStateOf(dateText(editing?.timestamp ?: now)) }
    // The launch-mode fields below matter only for new entries; an edit never shows them and
    // updateTransactionDetails does not receive them.
    var launchMode by remember { mutableStateOf(LaunchMode.UNICO) }
    // Starts at 2, the lowest value the quantity wheel offers (2..120).
    var count by remember { mutableStateOf(2) }
    var frequency by remember { mutableStateOf(RecurrenceFrequency.MENSAL) }
    // Kept as text so the user can type freely; on save a blank or non-numeric value falls back to
    // today's day of month.
    var dueDay by remember { mutableStateOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()) }
    var useInstallmentValue by remember { mutableStateOf(false) }
    var paid by remember { mutableStateOf(editing?.isPaid ?: false) }
    var variable by remember { mutableStateOf(editing?.isVariableAmount ?: false) }

    // Hidden categories and subcategories are left out of the choices.
    val visibleCategories = categories.filter { !it.isHidden }
    // A null categoryName means no explicit choice yet: the first visible category is shown and
    // saved, or an empty name if none is visible.
    val expenseType = categoryName ?: visibleCategories.firstOrNull()?.name ?: ""
    // Null when the name matches no visible category, such as an edited entry whose category is
    // now hidden; then no subcategory matches and that list is empty.
    val categoryId = visibleCategories.find { it.name == expenseType }?.id
    val visibleSubcategories = subcategories.filter { it.categoryId == categoryId && !it.isHidden }.map { it.name }
    // Same fallback as the category: explicit choice, else the first visible subcategory, else an
    // empty name.
    val expenseSubtype = subcategoryName ?: visibleSubcategories.firstOrNull() ?: ""
    // A stale or null accountId falls back to the first account; account is null only when there
    // are no accounts at all.
    val account = accounts.find { it.id == accountId } ?: accounts.firstOrNull()
    // Recomputed from the text on every recomposition; it gates the Salvar button below.
    val value = parseAmount(amount)

    AlertDialog(
        onDismissRequest = { onDone(false) },
        title = { Text(if (editing == null) "Novo lançamento" else "Editar lançamento") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(title, { title = it }, label = { Text("Título") })
                OutlinedTextField(amount, { amount = it }, label = { Text("Valor") })
                Picker("Tipo", TransactionType.entries, type, { it.label }) { type = it }
                Picker("Conta", accounts, account, { it.name }) { accountId = it.id }
                Picker("Pagamento", PaymentMethod.entries, method, { it.label }) { method = it }
                // Picking a category clears subcategoryName, so the first subcategory of the new
                // category is used rather than a name left over from the old one.
                Picker("Categoria", visibleCategories.map { it.name }, expenseType, { it }) { categoryName = it; subcategoryName = null }
                Picker("Subcategoria", visibleSubcategories, expenseSubtype, { it }) { subcategoryName = it }
                OutlinedTextField(date, { date = it }, label = { Text("Data") }, placeholder = { Text("dd/MM/aaaa") })
                if (editing == null) {
                    Picker("Lançamento", LaunchMode.entries, launchMode, { it.label }) { launchMode = it }
                    if (launchMode != LaunchMode.UNICO) {
                        Text("Quantidade")
                        // count is fed back in as the selection, so the wheel opens on the last
                        // chosen quantity.
                        WheelPicker((2..120).toList(), count) { count = it }
                        Picker("Frequência", RecurrenceFrequency.entries, frequency, { it.label }) { frequency = it }
                        OutlinedTextField(dueDay, { dueDay = it }, label = { Text("Dia do vencimento") })
                        if (launchMode == LaunchMode.PARCELADO) {
                            CheckRow("Valor por parcela", useInstallmentValue) { useInstallmentValue = it }
                        }
                    }
                }
                CheckRow("Já pago", paid) { paid = it }
                CheckRow("Valor variável", variable) { variable = it }
            }
        },
        confirmButton = {
            TextButton(enabled = value != null && value > 0, onClick = {
                // An unchanged date keeps its time of day, and so its place among the day's entries.
                val initial = editing?.timestamp ?: now
                val baseDate = if (date.trim() == dateText(initial)) initial else runCatching {
                    // Strict parsing rejects dates such as 31/02/2025 instead of rolling them into
                    // March; a failed parse is caught by runCatching and falls back to the initial
                    // timestamp.
                    SimpleDateFormat("dd/MM/yyyy", ptBr).apply { isLenient = false }.parse(date.trim())!!.time
                }.getOrDefault(initial)
                if (editing == null) {
                    // value!! holds here because the button is enabled only when value is non-null
                    // and above zero.
                    viewModel.addCompleteTransaction(
                        title, value!!, type, variable, launchMode, count, frequency, useInstallmentValue, baseDate,
                        dueDay.trim().toIntOrNull() ?: Calendar.getInstance().get(Calendar.DAY_OF_MONTH),
                        expenseType, expenseSubtype, account, paid, method
                    )
                } else {
                    // The edit call takes the original entity plus the new field values; launch
                    // mode, count, frequency and due day are not passed.
                    viewModel.updateTransactionDetails(
                        editing, title, value!!, type, variable, baseDate, expenseType, expenseSubtype, account, paid, method
                    )
                }
                onDone(true)
            }) { Text("Salvar") }
        },
        dismissButton = { TextButton(onClick = { onDone(false) }) { Text("Cancelar") } }
    )
}

/** A text button showing "label: choice" that opens a menu of the options. */
@Composable
internal fun <T> Picker(label: String, options: List<T>, selected: T?, optionLabel: (T) -> String, onSelect: (T) -> Unit) {
    // Each Picker keeps its own open flag, so opening one menu does not affect the others.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // A null selection, for example when there are no accounts, shows a dash.
        TextButton(onClick = { expanded = true }) { Text("$label: ${selected?.let(optionLabel) ?: "-"}") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Choosing an option reports it and closes the menu; dismissing closes without
            // reporting anything.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(optionLabel(option)) }, onClick = { onSelect(option); expanded = false })
            }
        }
    }
}

@Composable
internal fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null handler leaves taps to the row's toggleable modifier, giving one click target and
        // one accessibility node with the checkbox role.
        Checkbox(checked, null)
        Text(label)
    }
}

/** Roda de seleção: três linhas visíveis, a central é a escolhida; ao parar de rolar, escolhe o item do centro. */
@Composable
internal fun <T> WheelPicker(items: List<T>, selected: T, onItemSelected: (T) -> Unit) {
    // indexOf gives -1 for a value not in items; coerceAtLeast(0) then starts the wheel at the
    // first item.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = items.indexOf(selected).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    // Row height in pixels; with 42dp of padding above and below inside the 126dp viewport, the
    // item at firstVisibleItemIndex sits in the middle row when its offset is zero.
    val itemHeightPx = with(LocalDensity.current) { 42.dp.toPx() }
    val centerIndex = remember(listState) {
        derivedStateOf {
            // Example at density 1 (42px rows): index 5 scrolled 30px gives 30 > 21, so index 6
            // counts as centered.
            listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset > itemHeightPx / 2) 1 else 0
        }
    }
    // rememberUpdatedState lets the long-lived content and effect read the latest selection and
    // callback without being rebuilt.
    val current by rememberUpdatedState(selected)
    val onSelected by rememberUpdatedState(onItemSelected)
    // Rebuilt only when items, scope or listState change.
    val content = remember(items, scope, listState) {
        WheelPickerItemContent(items, { onSelected(it) }, scope, listState, centerIndex) { it.toString() }
    }
    // Runs each time scrolling starts or stops; a choice is reported only on stop, and only when
    // the centered item differs from the current selection.
    LaunchedEffect(listState.isScrollInProgress) {
        // coerceIn keeps the index in range if the center estimate runs past the last item.
        val index = centerIndex.value.coerceIn(items.indices)
        if (!listState.isScrollInProgress && items[index] != current) {
            @Suppress("UNCHECKED_CAST")
            WheelPickerItemSelected({ onSelected(it as T) }, items[index], scope, listState, index)()
        }
    }
    LazyColumn(
        Modifier.fillMaxWidth().height(126.dp).background(Color(0xFF37474F)),
        state = listState,
        contentPadding = PaddingValues(vertical = 42.dp)
    ) {
        // Keys join index and item text, so rows stay distinct even when two items print the same.
        items(
            count = items.size,
            key = WheelPickerIndexedKey({ index, item -> "$index:$item" }, items),
            contentType = WheelPickerIndexedContentType(items)
        ) { index -> with(content) { WheelPickerItem(index) } }
    }
}
