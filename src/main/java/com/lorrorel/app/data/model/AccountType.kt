/*
 * Kinds of account, each carrying a Portuguese display label.
 */
package com.lorrorel.app.data.model

enum class AccountType(val label: String) {
    CHECKING("Conta Corrente / Digital"),
    CREDIT_CARD("Cartão de Crédito"),
    BENEFIT_CARD("Cartão de Benefícios (Caju)")
}
