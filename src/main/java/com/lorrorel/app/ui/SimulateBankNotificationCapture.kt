/*
 * Feeds a sample bank notification for the chosen institution into the same payload processing
 * that the notification listener service exposes, then reports the outcome on the status banner.
 * Each institution maps to a package name, title and text triple, which are passed unchanged as
 * the simulated notification.
 */
package com.lorrorel.app.ui

import android.app.Application

import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.service.BankNotificationListenerService

suspend fun MainViewModel.simulateBankNotificationCapture(institution: Institution) {
    val mapping = mapOf(
        Institution.NUBANK to Triple(
            "com.nu.production",
            "Compra no crédito aprovada",
            "Compra de R$ 84,90 APROVADA em OUTBACK STEAKHOUSE no cartão com final 4821."
        ),
        Institution.ITAU to Triple(
            "com.itaucard.activity",
            "Itaucard: Compra aprovada",
            "Compra aprovada no seu cartao final 9012 em DROGASIL FARMACIA valor R$ 57,40."
        ),
        Institution.SANTANDER to Triple(
            "br.com.santander.way",
            "Santander Way",
            "Compra no cartao final 3310 de R$ 142,00 em POSTO IPIRANGA."
        ),
        Institution.MERCADO_PAGO to Triple(
            "com.mercadopago.wallet",
            "Pagamento via Pix enviado",
            "Você enviou R$ 49,90 para MERCADO LIVRE via Pix."
        ),
        Institution.PICPAY to Triple(
            "com.picpay",
            "PicPay Card",
            "Compra aprovada de R$ 29,90 em SPOTIFY BRASIL no seu PicPay Card."
        ),
        Institution.CAJU to Triple(
            "com.caju",
            "Caju Benefícios",
            "Você pagou R$ 195,00 em ASSAI ATACADISTA usando o saldo de Alimentação."
        )
    )

    // An institution with no entry falls back to the Nubank triple; getValue cannot throw here
    // because that key is always in the map.
    val (pkg, title, text) = mapping[institution] ?: mapping.getValue(Institution.NUBANK)

    // A non-null result supplies the merchant and expense type and subtype shown in the banner. A
    // null result takes the else branch, which tells the user the purchase was already recorded
    // recently.
    val captured = BankNotificationListenerService.processNotificationPayload(getApplication<Application>(), pkg, title, text)
    
    if (captured != null) {
        _statusBanner.value = "Capturado de ${institution.displayName}: ${captured.merchant} (${captured.expenseType} > ${captured.expenseSubtype})"
    } else {
        _statusBanner.value = "ℹCompra de ${institution.displayName} já foi registrada recentemente (Deduplicação Carteira + Banco ativa)."
    }
}
