/*
 * Trims the name and skips blank ones silently, replaces a blank icon with more_horiz, inserts the
 * category through dao, and then posts a success message to the status banner.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.CategoryEntity

/**
 * Inserção de categorias.
 */
suspend fun MainViewModel.runAddCategory(
    name: String,
    iconName: String,
    colorHex: Long
) {
    val cleanName = name.trim()
    if (cleanName.isBlank()) return
    val icon = if (iconName.isBlank()) "more_horiz" else iconName
    val newCategory = CategoryEntity(
        name = cleanName,
        iconName = icon,
        colorHex = colorHex
    )
    dao.insertCategory(newCategory)
    _statusBanner.value = "Categoria '$cleanName' criada com sucesso!"
}
