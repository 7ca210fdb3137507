/*
 * Value holder of a label, an Int offset, and income, expense and net amounts.
 */
package com.lorrorel.app.ui.screens

internal data class MonthChartStat(
    val label: String,
    val offset: Int,
    val income: Double,
    val expense: Double,
    val net: Double
)
