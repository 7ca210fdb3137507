/*
 * Categories screen. It collects the categories and subcategories flows and draws one card per
 * category. Each card lists that category's subcategories, found by filtering on categoryId every
 * time it recomposes. Hide, show and delete actions call the view model immediately, with no
 * confirmation. A new category gets its icon and colour from ExpenseTaxonomy based on the typed
 * name. The limit dialog opens by setting limitFor and closes by setting it back to null.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.ExpenseTaxonomy
import com.lorrorel.app.ui.MainViewModel

/** Categorias: nova categoria, e por categoria o teto, ocultar, excluir e suas subcategorias. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CategoriesPage(viewModel: MainViewModel) {
    val categories by viewModel.categories.collectAsState()
    val subcategories by viewModel.subcategories.collectAsState()
    var newName by remember { mutableStateOf("") }
    var limitFor by remember { mutableStateOf<CategoryEntity?>(null) }

    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newName, { newName = it }, Modifier.weight(1f), label = { Text("Nova categoria") })
                // The icon and colour are derived from the same name text that is sent, then the
                // field is cleared.
                TextButton(onClick = {
                    viewModel.addCategory(newName, ExpenseTaxonomy.iconFor(newName), ExpenseTaxonomy.colorFor(newName))
                    newName = ""
                }) { Text("Adicionar") }
            }
        }
        // Keying by id keeps each card's remembered draft text with its category when the list
        // reorders.
        items(categories, key = { it.id }) { category ->
            var subName by remember { mutableStateOf("") }
            Card(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(category.name + if (category.isHidden) " (oculta)" else "", fontWeight = FontWeight.Bold)
                    Text("Teto ${money(category.monthlyLimit)} • alerta ${category.alertThresholdPercent}%")
                    FlowRow {
                        TextButton(onClick = { viewModel.toggleCategoryHidden(category) }) {
                            Text(if (category.isHidden) "Mostrar" else "Ocultar")
                        }
                        TextButton(onClick = { limitFor = category }) { Text("Teto") }
                        // Deletes immediately on click, with no confirmation step.
                        TextButton(onClick = { viewModel.deleteCategory(category) }) { Text("Excluir") }
                    }
                    // Filtering on each recomposition costs one pass over all subcategories per
                    // visible card.
                    subcategories.filter { it.categoryId == category.id }.forEach { sub ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(sub.name + if (sub.isHidden) " (oculta)" else "", Modifier.weight(1f).padding(start = 12.dp))
                            TextButton(onClick = { viewModel.toggleSubcategoryHidden(sub) }) {
                                Text(if (sub.isHidden) "Mostrar" else "Ocultar")
                            }
                            TextButton(onClick = { viewModel.deleteSubcategory(sub) }) { Text("Excluir") }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(subName, { subName = it }, Modifier.weight(1f), label = { Text("Nova subcategoria") })
                        // Sends the draft under this card's category id, then clears only this
                        // card's field.
                        TextButton(onClick = { viewModel.addSubcategory(category.id, subName); subName = "" }) { Text("Adicionar") }
                    }
                }
            }
        }
    }

    // The remembered fields belong to this branch. When limitFor becomes null the branch leaves
    // composition, so the next opening reseeds them from the chosen category.
    limitFor?.let { category ->
        var limit by remember { mutableStateOf(amountText(category.monthlyLimit)) }
        var percent by remember { mutableStateOf(category.alertThresholdPercent.toString()) }
        AlertDialog(
            onDismissRequest = { limitFor = null },
            title = { Text("Teto de ${category.name}") },
            text = {
                Column {
                    OutlinedTextField(limit, { limit = it }, label = { Text("Teto mensal") })
                    OutlinedTextField(percent, { percent = it }, label = { Text("Alerta (%)") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.updateCategoryLimit(
                        category, parseAmount(limit) ?: category.monthlyLimit,
                        percent.trim().toIntOrNull() ?: category.alertThresholdPercent
                    )
                    limitFor = null
                }) { Text("Salvar") }
            },
            dismissButton = { TextButton(onClick = { limitFor = null }) { Text("Cancelar") } }
        )
    }
}
