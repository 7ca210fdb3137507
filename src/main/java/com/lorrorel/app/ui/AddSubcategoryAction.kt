/*
 * Inserts a custom, visible subcategory under the given category and announces it in the status
 * banner.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.data.model.SubcategoryEntity

internal class AddSubcategoryAction(
    private val name: String,
    private val categoryId: Long,
    private val viewModel: MainViewModel,
) {
    suspend fun run() {
        val nameClean = name.trim()
        // Whitespace-only names return before any database write or banner update.
        if (nameClean.isBlank()) return

        val newSub = SubcategoryEntity(
            0L,
            categoryId,
            nameClean,
            isCustom = true,
            isHidden = false,
            orderIndex = 0
        )

        viewModel.dao.insertSubcategory(newSub)
        viewModel._statusBanner.value = "Subcategoria '$nameClean' adicionada!"
    }
}
