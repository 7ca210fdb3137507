/*
 * Lists known financial institutions with a display name, Android package-name fragments and an
 * ARGB brand color, and resolves an app's package name to one of them.
 */
package com.lorrorel.app.data.model

// ═════════════════════════════════════════════════════════════════════════════
// FINANCIAL INSTITUTIONS
// ═════════════════════════════════════════════════════════════════════════════

enum class Institution(val displayName: String, val packageNames: List<String>, val colorHex: Long) {
    NUBANK("Nubank", listOf("com.nu.production"), 0xFF820AD1L),
    ITAU("Itaú / Itaúcard", listOf("com.itau", "com.itaucard.activity"), 0xFFEC7000L),
    SANTANDER("Santander / Way", listOf("com.santander.app", "br.com.santander.way"), 0xFFEC0000L),
    MERCADO_PAGO("Mercado Pago", listOf("com.mercadopago.wallet"), 0xFF009EE3L),
    PICPAY("PicPay", listOf("com.picpay"), 0xFF11C76FL),
    CAJU("Caju Benefícios", listOf("com.caju"), 0xFFE83E48L),
    OTHER("Outra Instituição", emptyList(), 0xFF546E7AL);

    companion object {
        fun fromPackageName(pkg: String): Institution? {
            val cleaned = pkg.lowercase().trim()
            // Matching is a substring test in declaration order on the lowercased, trimmed input.
            // For example, "com.itaucard.activity" already matches ITAU through "com.itau". OTHER
            // has no fragments, so it never matches, and input with no match returns null rather
            // than OTHER.
            return Institution.entries.firstOrNull { inst ->
                inst.packageNames.any { cleaned.contains(it.lowercase()) }
            }
        }
    }
}
