package com.lorrorel.app.ui

/**
 * Frequência de recorrência, com rótulo e texto de resumo para exibição.
 */
enum class RecurrenceFrequency(val label: String, val summaryText: String) {
    /**
     * label names the option, and summaryText is its adverb form.
     */
    SEMANAL("Semanal", "Semanalmente"),
    QUINZENAL("Quinzenal", "Quinzenalmente"),
    MENSAL("Mensal", "Mensalmente"),
    BIMESTRAL("Bimestral", "Bimestralmente"),
    TRIMESTRAL("Trimestral", "Trimestralmente")
}
