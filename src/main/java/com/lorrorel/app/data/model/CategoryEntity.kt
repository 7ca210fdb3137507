/*
 * Room row for a spending category, holding an icon identifier, a color, a monthly limit, an alert
 * threshold percentage, benefit, custom and hidden flags, and an ordering index.
 */
package com.lorrorel.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val iconName: String,     // Identificador do ícone
    val colorHex: Long,       // Cor em Long
    val monthlyLimit: Double = 0.0,
    val alertThresholdPercent: Int = 80, // Padrão de alarme em 80%
    val isBenefitCategory: Boolean = false,
    val isCustom: Boolean = false,
    val isHidden: Boolean = false,
    val orderIndex: Int = 0
)
