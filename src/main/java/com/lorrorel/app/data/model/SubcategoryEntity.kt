package com.lorrorel.app.data.model

/**
 * Links to its parent category through categoryId; new entries default to visible, non-custom and
 * first in order.
 */
data class SubcategoryEntity(
    val id: Long = 0L,
    val categoryId: Long,
    val name: String,
    val isCustom: Boolean = false,
    val isHidden: Boolean = false,
    val orderIndex: Int = 0
)
