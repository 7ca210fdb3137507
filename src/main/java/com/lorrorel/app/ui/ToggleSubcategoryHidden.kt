/*
 * Inverts a subcategory's isHidden on a copy, persists it, then posts a banner naming the new
 * state.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.SubcategoryEntity

suspend fun MainViewModel.toggleSubcategoryHidden(subcategory: SubcategoryEntity) {
    val updated = subcategory.copy(isHidden = !subcategory.isHidden)
    dao.updateSubcategory(updated)
    _statusBanner.value = "Subcategoria '${subcategory.name}' ${if (updated.isHidden) "ocultada" else "ativada"}"
}
