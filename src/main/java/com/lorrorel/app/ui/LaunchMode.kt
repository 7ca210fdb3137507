/*
 * Three launch modes, each with a Portuguese display label.
 */
package com.lorrorel.app.ui

enum class LaunchMode(val label: String) {
    UNICO("Único"),
    RECORRENTE("Recorrente"),
    PARCELADO("Parcelado")
}
