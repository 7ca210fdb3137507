/*
 * Flips a category's hidden flag, saves the copied entity, and announces whether it became hidden
 * or active.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.CategoryEntity

suspend fun MainViewModel.toggleCategoryHidden(category: CategoryEntity) {
    val updated = category.copy(isHidden = !category.isHidden)
    dao.updateCategory(updated)
    _statusBanner.value = "Categoria '${category.name}' ${if (updated.isHidden) "ocultada" else "ativada"}"
}
