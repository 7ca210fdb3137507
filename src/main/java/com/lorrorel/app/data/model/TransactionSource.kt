/*
 * Enum of the ways a transaction entered the app, each with a display label.
 */
package com.lorrorel.app.data.model

enum class TransactionSource(val label: String) {
    MANUAL("Manual / Lembrete"),
    NOTIFICATION("Notificação Push"),
    OFX_IMPORT("Extrato OFX"),
    CSV_IMPORT("Extrato CSV")
}
