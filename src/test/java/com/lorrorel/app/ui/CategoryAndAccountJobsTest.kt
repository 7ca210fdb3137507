/*
 * Exercises category, subcategory and account jobs on the view model the app starts with, checking
 * results in the database after each banner. Each step clears the banner and waits for a substring
 * of the expected message, so steps run strictly in order. The assertions pin down how inputs are
 * trimmed and clamped: names, alert thresholds, due and closing days, and negative limits. They
 * also cover the cascade from a category to its subcategories. Two pure account helpers are
 * checked with a worked overdraft example.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.Institution
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Categories and accounts through the VM MainActivity creates. */
class CategoryAndAccountJobsTest : AppTest() {
    /**
     * Clearing first stops awaitBanner from matching the previous step's banner when two messages
     * share the searched text.
     */
    private fun MainViewModel.job(banner: String, call: MainViewModel.() -> Unit) {
        clearBanner(); call(); awaitBanner(banner)
    }

    private fun cat(id: Long) = db { getCategoriesList() }.single { it.id == id }
    private fun subs() = db { getSubcategoriesList() }
    /**
     * Throws if the account row no longer exists.
     */
    private fun acc(id: Long) = db { getAccountById(id) }!!

    @Test
    fun categoriesJob() {
        val vm = startApp()
        vm.job("Categoria 'Pets2' criada com sucesso!") { addCategory("  Pets2  ", "pets", 0xFF00FF00) }
        val pets = db { getCategoriesList() }.single { it.name == "Pets2" }
        vm.clearBanner()
        // Blank category and subcategory names are ignored silently: no banner and no new row.
        vm.addCategory("   ", "", 0L)
        vm.addSubcategory(pets.id, "   ")
        settle()
        assertNull(vm.statusBanner.value)
        // The count includes Pets2, so the blank addCategory call inserted nothing.
        assertEquals(25, db { getCategoriesList() }.size)
        assertTrue(subs().none { it.categoryId == pets.id })

        vm.job("Subcategoria 'Feira' adicionada!") { addSubcategory(pets.id, "  Feira  ") }
        val feira = subs().single { it.categoryId == pets.id }
        assertEquals("Feira", feira.name)
        // Subcategories added through the view model are stored with isCustom set and a trimmed
        // name.
        assertTrue(feira.isCustom)

        vm.job("Categoria 'Pets2' ocultada") { toggleCategoryHidden(pets) }
        assertTrue(cat(pets.id).isHidden)
        vm.job("Categoria 'Pets2' ativada") { toggleCategoryHidden(cat(pets.id)) }
        assertFalse(cat(pets.id).isHidden)
        vm.job("Subcategoria 'Feira' ocultada") { toggleSubcategoryHidden(feira) }
        assertTrue(subs().single { it.id == feira.id }.isHidden)
        vm.job("Subcategoria 'Feira' ativada") { toggleSubcategoryHidden(subs().single { it.id == feira.id }) }
        assertFalse(subs().single { it.id == feira.id }.isHidden)

        // The limit and threshold are clamped. A limit of -5.0 becomes 0.0, and a threshold of 30
        // is raised to 50. Below, 120 is lowered to 100, so the threshold stays within 50..100.
        vm.job("Teto de 'Pets2'") { updateCategoryLimit(pets, -5.0, 30) }
        assertEquals(0.0 to 50, cat(pets.id).let { it.monthlyLimit to it.alertThresholdPercent })
        vm.job("Teto de 'Pets2' atualizado para R$ 200,00.") { updateCategoryLimit(pets, 200.0, 120) }
        assertEquals(200.0 to 100, cat(pets.id).let { it.monthlyLimit to it.alertThresholdPercent })

        vm.job("Categoria 'Pets2' removida.") { deleteCategory(pets) }
        assertTrue(db { getCategoriesList() }.none { it.id == pets.id })
        // Deleting a category also removes its subcategories, including Feira.
        assertTrue(subs().none { it.categoryId == pets.id })
        val seeded = subs().first()
        vm.job("Subcategoria '${seeded.name}' removida.") { deleteSubcategory(seeded) }
        // 105 remain after Pets2's Feira went with its category and one seeded subcategory was
        // deleted.
        assertEquals(105, subs().size)
    }

    @Test
    fun accountsJob() {
        val vm = startApp()
        vm.job("Nova conta 'Outra Instituição' adicionada!") {
            // A blank name takes the institution label. Day 0 is raised to 1, day 40 is capped at
            // 31, and the negative credit limit becomes 0.0. The balance is kept at 10.0.
            addNewAccount("  ", Institution.OTHER, AccountType.CREDIT_CARD, 10.0, 0, 40, -5.0)
        }
        val other = db { getAccountsList() }.last()
        assertEquals(listOf("Outra Instituição", 1, 31, 0.0, 10.0),
            other.run { listOf(name, dueDay, closingDay, creditLimit, balance) })
        vm.job("Inter") { addNewAccount("  Inter  ", Institution.OTHER, AccountType.CHECKING, 0.0, 10) }
        val inter = db { getAccountsList() }.single { it.name == "Inter" }
        vm.job("Conta 'Inter' removida com sucesso!") { deleteAccount(inter) }
        // 7 accounts remain: Inter is gone, and the account added above stays.
        assertEquals(7, db { getAccountsList() }.size)

        val itau = acc(2)
        vm.job("Conta 'Itaú 2' atualizada!") { updateAccountDetails(itau, "Itaú 2", 500.0) }
        assertEquals(itau.copy(name = "Itaú 2", balance = 500.0), acc(2))
        // This overload is a suspend function, so runBlocking waits for it to finish. The expected
        // entity shows the blank name replaced by the institution's full name, the days clamped to
        // 1 and 31, and a negative credit limit zeroed. The balance is expected as 0.0.
        runBlocking {
            vm.updateAccountDetails(acc(2), " ", Institution.ITAU, 300.0, 200.0, 50.0, -10.0, 7.0, 0, 40, false)
        }
        assertEquals(itau.copy(name = "Itaú / Itaúcard", balance = 0.0, overdraftLimit = 200.0, overdraftUsed = 50.0,
            creditLimit = 0.0, currentInvoice = 7.0, dueDay = 1, closingDay = 31, includeInOverallBalance = false), acc(2))
        vm.job("somada ao saldo total.") { toggleAccountIncludeInBalance(acc(2), true) }
        assertTrue(acc(2).includeInOverallBalance)

        val nubank = acc(1).copy(balance = 20.0, creditLimit = 900.0, currentInvoice = 80.0)
        db { updateAccount(nubank) }
        // Disabling the card turns the account into CHECKING and zeroes creditLimit and
        // currentInvoice. The balance of 20.0 is kept.
        vm.job("Função cartão de crédito removida de 'Nubank'") { disableCreditCardOnAccount(nubank) }
        assertEquals(nubank.copy(type = AccountType.CHECKING, creditLimit = 0.0, currentInvoice = 0.0), acc(1))

        val od = AccountEntity(institution = Institution.ITAU, name = "I", type = AccountType.CHECKING, balance = 50.0, overdraftLimit = 100.0)
        // These helpers return updated copies without touching the database. An 80.0 expense on
        // balance 50.0 empties the balance and takes the remaining 30.0 from the overdraft. Income
        // of 100.0 first repays the 30.0 overdraft, leaving a balance of 70.0.
        val drawn = vm.applyExpenseToAccount(od, 80.0)
        assertEquals(od.copy(balance = 0.0, overdraftUsed = 30.0), drawn)
        assertEquals(od.copy(balance = 70.0), vm.applyIncomeToAccount(drawn, 100.0))
    }
}
