/*
 * Value holder pairing a closed flag with status text and a Compose Color.
 */
package com.lorrorel.app.ui.screens

import androidx.compose.ui.graphics.Color

internal data class InvoiceStatusInfo(
    val isClosed: Boolean,
    val statusText: String,
    val statusColor: Color
)
