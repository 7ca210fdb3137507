/*
 * Holds the built-in category catalogue, where each entry pairs a category name with an icon key,
 * an ARGB color and its subcategory names. A name-to-subcategories map and an ordered name list
 * are built from that one list once, when the object is first initialized. Every lookup function
 * first passes its input through the legacy-name translation, so names stored under an older
 * scheme still resolve. When nothing matches, a lookup falls back to an empty list, the
 * "more_horiz" icon or the same gray that "Outros" uses. Income ("Renda") and savings categories
 * live in the same list as expenses.
 */
package com.lorrorel.app.data.model

// ═════════════════════════════════════════════════════════════════════════════
// CATEGORY TAXONOMY MAPPINGS LINKING SUBCATEGORIES WITH STYLES
// ═════════════════════════════════════════════════════════════════════════════

object ExpenseTaxonomy {

    /**
     * colorHex is a 32-bit ARGB value held in a Long: 0xFF059669 is alpha FF (opaque) followed by
     * RGB 059669. iconName is only a string key, and nothing here resolves it to an image.
     * Subcategories keep the order they are listed in.
     */
    data class DefaultCategorySpec(
        val name: String,
        val iconName: String,
        val colorHex: Long,
        val subcategories: List<String>
    )

    /**
     * Entries are in alphabetical order by name, and allTypes keeps that order. Names must stay
     * unique. With a duplicate, typesWithSubtypes keeps the later entry while iconFor and colorFor
     * return the earlier one, so the two kinds of lookup would disagree.
     */
    val defaultCategorySpecs = listOf(
        DefaultCategorySpec(
            name = "Alimentação",
            iconName = "restaurant",
            colorHex = 0xFF059669L,
            subcategories = listOf("Supermercado", "Restaurante", "Padaria & Cafeteria", "Delivery (iFood / Rappi)", "Lanches & Fast Food", "Feira & Açougue", "Bebidas & Adega")
        ),
        DefaultCategorySpec(
            name = "Assinaturas",
            iconName = "subscriptions",
            colorHex = 0xFF4F46E5L,
            subcategories = listOf("Streaming de Vídeo", "Streaming de Música", "Softwares & Nuvem", "Clubes de Benefícios", "Jornais & Revistas")
        ),
        DefaultCategorySpec(
            name = "Caridade e Doações",
            iconName = "volunteer_activism",
            colorHex = 0xFFDB2777L,
            subcategories = listOf("Doações Gerais", "Dízimo / Ofertas", "Ajuda Familiar", "Campanhas Solidárias")
        ),
        DefaultCategorySpec(
            name = "Compras e Lazer",
            iconName = "shopping_bag",
            colorHex = 0xFF9333EAL,
            subcategories = listOf("Vestuário & Calçados", "Eletrônicos & Casa", "Compras Online (Shopee, ML, Amazon)", "Cinema, Shows & Passeios", "Presentes")
        ),
        DefaultCategorySpec(
            name = "Educação e Desenvolvimento",
            iconName = "school",
            colorHex = 0xFF2563EBL,
            subcategories = listOf("Faculdade / Escola", "Cursos & Certificações", "Livros & Materiais", "Idiomas")
        ),
        DefaultCategorySpec(
            name = "Emergências",
            iconName = "warning",
            colorHex = 0xFFDC2626L,
            subcategories = listOf("Despesas Médicas Urgentes", "Reparo Emergencial na Casa", "Conserto Urgente de Veículo", "Imprevistos Gerais")
        ),
        DefaultCategorySpec(
            name = "Empréstimos",
            iconName = "payments",
            colorHex = 0xFF475569L,
            subcategories = listOf("Parcela de Empréstimo", "Consignado", "Financiamento", "Amortização de Dívidas")
        ),
        DefaultCategorySpec(
            name = "Entretenimento Digital",
            iconName = "sports_esports",
            colorHex = 0xFFC026D3L,
            subcategories = listOf("Jogos Digitais (Steam, PS, Xbox)", "Microtransações & Skins", "Assinaturas Gamer")
        ),
        DefaultCategorySpec(
            name = "Hobbies e Atividades",
            iconName = "palette",
            colorHex = 0xFF0D9488L,
            subcategories = listOf("Academia & Esportes", "Instrumentos Musicais", "Fotografia & Arte", "Passeios & Outdoor")
        ),
        DefaultCategorySpec(
            name = "Impostos e Taxas",
            iconName = "description",
            colorHex = 0xFFD97706L,
            subcategories = listOf("IPTU", "IPVA", "Imposto de Renda (IRPF)", "Taxas Governamentais")
        ),
        DefaultCategorySpec(
            name = "Investimentos",
            iconName = "trending_up",
            colorHex = 0xFF65A30DL,
            subcategories = listOf("Ações & FIIs", "Renda Fixa & Tesouro", "Previdência Privada", "Criptoativos")
        ),
        DefaultCategorySpec(
            name = "Manutenção e Reparos",
            iconName = "build",
            colorHex = 0xFF52525BL,
            subcategories = listOf("Manutenção da Casa", "Conserto de Eletrodomésticos", "Ferramentas & Materiais", "Encanador / Eletricista")
        ),
        DefaultCategorySpec(
            name = "Moradia",
            iconName = "home",
            colorHex = 0xFFC2410CL,
            subcategories = listOf("Aluguel / Prestação Imóvel", "Condomínio", "Energia Elétrica (Luz)", "Água & Saneamento", "Gás", "Internet & Celular")
        ),
        DefaultCategorySpec(
            name = "Outros",
            iconName = "more_horiz",
            colorHex = 0xFF71717AL,
            subcategories = listOf("Pequenas Despesas Diversas", "Despesas Não Identificadas", "Ajustes Gerais")
        ),
        DefaultCategorySpec(
            name = "Pagamentos",
            iconName = "credit_card",
            colorHex = 0xFF1D4ED8L,
            subcategories = listOf("Fatura de Cartão", "Pagamento de Boletos Gerais", "Liquidação de Acordos")
        ),
        DefaultCategorySpec(
            name = "Pets",
            iconName = "pets",
            colorHex = 0xFFB45309L,
            subcategories = listOf("Ração & Petiscos", "Veterinário & Vacinas", "Banho & Tosa", "Medicamentos Pet", "Acessórios & Brinquedos")
        ),
        DefaultCategorySpec(
            name = "Poupança",
            iconName = "savings",
            colorHex = 0xFF16A34AL,
            subcategories = listOf("Reserva de Emergência", "Poupança p/ Metas", "Guardado p/ Viagem")
        ),
        DefaultCategorySpec(
            name = "Renda",
            iconName = "account_balance_wallet",
            colorHex = 0xFF10B981L,
            subcategories = listOf("Salário Principal", "Renda Extra / Freelance", "Comissões & Bônus", "Rendimentos de Investimentos", "Reembolso Recebido", "Pix Recebido", "Transferência Recebida")
        ),
        DefaultCategorySpec(
            name = "Saúde e Bem-Estar",
            iconName = "favorite",
            colorHex = 0xFFE11D48L,
            subcategories = listOf("Farmácia & Medicamentos", "Consultas & Exames", "Plano de Saúde / Odonto", "Dentista", "Terapia & Psicólogo", "Cuidados Pessoais / Cabelo")
        ),
        DefaultCategorySpec(
            name = "Seguros",
            iconName = "shield",
            colorHex = 0xFF0284C7L,
            subcategories = listOf("Seguro Auto", "Seguro de Vida", "Seguro Residencial", "Seguro Celular")
        ),
        DefaultCategorySpec(
            name = "Serviços Financeiros e Bancários",
            iconName = "account_balance",
            colorHex = 0xFF6D28D9L,
            subcategories = listOf("Transferência entre Contas Próprias", "Pix Enviado / Transferência p/ Terceiros", "Tarifas Bancárias", "Juros & Encargos")
        ),
        DefaultCategorySpec(
            name = "Streaming",
            iconName = "movie",
            colorHex = 0xFFE02424L,
            subcategories = listOf("Filmes & Séries", "Música & Podcasts", "Canais ao Vivo")
        ),
        DefaultCategorySpec(
            name = "Transporte",
            iconName = "directions_car",
            colorHex = 0xFFCA8A04L,
            subcategories = listOf("Combustível", "Uber / 99 / Táxi", "Transporte Público", "Estacionamento & Pedágio", "Manutenção Veículo / Oficina")
        ),
        DefaultCategorySpec(
            name = "Viagem",
            iconName = "flight",
            colorHex = 0xFF0891B2L,
            subcategories = listOf("Passagens Aéreas / Ônibus", "Hospedagem (Hotel / Airbnb)", "Alimentação em Viagem", "Passeios Turísticos", "Seguro Viagem")
        )
    )

    /**
     * Keys here are case-sensitive, unlike the matching in iconFor and colorFor. With duplicate
     * names, the later spec's subcategories replace the earlier ones.
     */
    val typesWithSubtypes: Map<String, List<String>> = defaultCategorySpecs.associate { it.name to it.subcategories }

    /**
     * Order follows defaultCategorySpecs, so "Alimentação" is first and "Viagem" is last.
     */
    val allTypes: List<String> = defaultCategorySpecs.map { it.name }

    /** Maps legacy category names to the current category names */
    fun mapLegacyType(oldType: String): String {
        // Only exact, case-sensitive matches are translated. Any other string, including every
        // current name, comes back unchanged. For example, "Moradia" stays "Moradia", while
        // "moradia & contas" is not translated.
        return when (oldType) {
            "Moradia & Contas" -> "Moradia"
            "Saúde & Cuidados" -> "Saúde e Bem-Estar"
            "Assinaturas & Serviços" -> "Assinaturas"
            "Financeiro & Outros" -> "Serviços Financeiros e Bancários"
            "Receitas" -> "Renda"
            "Educação" -> "Educação e Desenvolvimento"
            else -> oldType
        }
    }

    fun subtypesFor(type: String): List<String> {
        // Because unmatched input is returned as is, mapped equals type unless type is one of the
        // six legacy names.
        val mapped = mapLegacyType(type)
        // The second lookup can only differ from the first when a legacy name maps to a category
        // that is missing. With the current list every target exists. For example, "Receitas"
        // becomes "Renda" and yields seven subcategories. Lowercase "renda" misses both keys and
        // gives an empty list.
        return typesWithSubtypes[mapped] ?: typesWithSubtypes[type] ?: emptyList()
    }

    fun iconFor(type: String): String {
        val mapped = mapLegacyType(type)
        // A linear, case-insensitive scan over the specs. "moradia" gives "home", and an unknown
        // name gives "more_horiz", which is also the Outros icon. The legacy translation before it
        // is case-sensitive, so "receitas" is not mapped and gets the default.
        return defaultCategorySpecs.firstOrNull { it.name.equals(mapped, ignoreCase = true) }?.iconName ?: "more_horiz"
    }

    fun colorFor(type: String): Long {
        val mapped = mapLegacyType(type)
        // The fallback 0xFF71717A is the same color as the "Outros" entry, so unknown categories
        // look like Outros.
        return defaultCategorySpecs.firstOrNull { it.name.equals(mapped, ignoreCase = true) }?.colorHex ?: 0xFF71717AL
    }
}
