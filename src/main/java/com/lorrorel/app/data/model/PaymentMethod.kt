/*
 * Payment methods with Portuguese display labels; the four BENEFIT_ entries split one benefit
 * provider's balance by purpose.
 */
package com.lorrorel.app.data.model

enum class PaymentMethod(val label: String) {
    CREDIT("Crédito"),
    DEBIT("Débito"),
    PIX("Pix"),
    BENEFIT_REFEICAO("Caju Refeição"),
    BENEFIT_ALIMENTACAO("Caju Alimentação"),
    BENEFIT_MOBILIDADE("Caju Mobilidade"),
    BENEFIT_LIVRE("Caju Saldo Livre"),
    BOLETO("Boleto / Conta Mensal")
}
