/*
 * Checks ExpenseTaxonomy's fixed tables: how many distinct types and default subcategories there
 * are, and how old type names map to current ones. It also checks icon and colour lookups that
 * ignore case and fall back on unknown names, and subtype lists reached through an old name.
 */
package com.lorrorel.app.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Default categories, legacy names, icons, colours and subtypes. */
class ExpenseTaxonomyTest {
    @Test
    fun legacyNamesIconsColoursAndSubtypes() {
        val t = ExpenseTaxonomy
        assertEquals(24, t.allTypes.toSet().size)
        assertEquals(106, t.defaultCategorySpecs.sumOf { it.subcategories.size })
        val legacy = listOf("Moradia & Contas", "Saúde & Cuidados", "Assinaturas & Serviços", "Financeiro & Outros", "Receitas", "Educação")
        val mapped = legacy.map(t::mapLegacyType)
        assertEquals(listOf("Moradia", "Saúde e Bem-Estar", "Assinaturas", "Serviços Financeiros e Bancários", "Renda", "Educação e Desenvolvimento"), mapped)
        assertTrue(t.allTypes.containsAll(mapped))
        // A name that is not in the legacy table is returned unchanged.
        assertEquals("Lazer", t.mapLegacyType("Lazer"))
        // "MORADIA" and "alimentação" show that case is ignored, and the legacy name resolves to
        // the same icon as the current one. An unknown name gets "more_horiz".
        assertEquals(listOf("home", "home", "restaurant", "more_horiz"), listOf("Moradia & Contas", "MORADIA", "alimentação", "Xyz").map(t::iconFor))
        assertEquals(listOf(0xFFC2410CL, 0xFF059669L, 0xFF71717AL), listOf("Moradia & Contas", "ALIMENTAÇÃO", "Xyz").map(t::colorFor))
        // "Receitas" is first mapped to "Renda", so it returns Renda's subtype list.
        assertEquals(t.typesWithSubtypes.getValue("Renda"), t.subtypesFor("Receitas"))
        assertTrue("Pix Recebido" in t.subtypesFor("Receitas"))
        assertEquals(emptyList<String>(), t.subtypesFor("Xyz"))
    }
}
