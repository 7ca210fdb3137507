/*
 * Room entity for one row of the subcategories table, linked to its parent category through
 * categoryId.
 */
package com.lorrorel.app.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexing categoryId keeps lookups by category from scanning the whole table.
 */
@Entity(tableName = "subcategories", indices = [Index("categoryId")])
data class SubcategoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val categoryId: Long,
    val name: String,
    val isCustom: Boolean = false,
    val isHidden: Boolean = false,
    val orderIndex: Int = 0
)
