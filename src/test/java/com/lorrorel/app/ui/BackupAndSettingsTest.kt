/*
 * Checks backup export and import through MainViewModel, then the settings setters. The export is
 * compared field for field against a snapshot of accounts, categories, subcategories and
 * transactions. The database is then altered, and importing the same file must restore that
 * snapshot exactly. Importing a non-JSON file must only raise a failure banner. Settings changes
 * are read straight after each call, without waiting.
 */
package com.lorrorel.app.ui

import android.net.Uri
import com.google.gson.Gson
import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.AppBackupData
import com.lorrorel.app.data.model.Institution.*
import com.lorrorel.app.data.model.PaymentMethod.CREDIT
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Backup export/import and the settings setters. */
class BackupAndSettingsTest : AppTest() {
    /**
     * Snapshot of the four tables in a fixed order. The same order is used to compare against the
     * backup lists and against the state after restore.
     */
    private fun all() = db { listOf(getAccountsList(), getCategoriesList(), getSubcategoriesList(), getTransactionsList()) }

    @Test
    fun backupRoundTripAndBadFile() {
        val vm = startApp()
        put(jobTx(2, ITAU, 42.5, desc = "Luz"))
        // The second row fills the optional fields (credit method, recurringGroupId, dueDate, raw
        // notification text) so they are covered by the round trip.
        put(jobTx(1, NUBANK, 99.9, false, CREDIT, group = "g").copy(dueDate = 1L, rawNotificationText = "x"))
        setAcct(2) { it.copy(balance = 321.0) }
        val saved = all()
        val file = File(context.filesDir, "b.json")
        vm.exportBackupToUri(Uri.fromFile(file))
        assertEquals("Backup exportado com sucesso! (2 lançamentos, 6 contas salvas).", vm.awaitBanner("exportado"))
        val b = Gson().fromJson(file.readText(), AppBackupData::class.java)
        // Gson parses the exported JSON back into AppBackupData. Its four lists must equal the
        // database at export time.
        assertEquals(saved, listOf(b.accounts, b.categories, b.subcategories, b.transactions))

        // Removes all transactions and one subcategory, adds an unrelated row and zeroes a
        // balance. After this, a restore has to undo every kind of change.
        db { deleteAllTransactions(); deleteSubcategory(getSubcategoriesList()[0]) }
        put(jobTx(4, MERCADO_PAGO, 1.0))
        setAcct(2) { it.copy(balance = 0.0) }
        vm.importBackupFromUri(Uri.fromFile(file))
        assertEquals("Backup restaurado! 2 lançamentos e 6 contas recuperadas.", vm.awaitBanner("restaurado"))
        // Import replaces the data wholesale. The deleted subcategory returns, the extra Mercado
        // Pago row is gone and the 321.0 balance is back.
        assertEquals(saved, all())

        val bad = File(context.filesDir, "bad.json").apply { writeText("isto nao e json") }
        vm.importBackupFromUri(Uri.fromFile(bad))
        vm.awaitBanner("Falha ao restaurar backup")
        // A parse failure leaves all four tables unchanged.
        assertEquals(saved, all())
    }

    @Test
    fun settings() {
        val vm = startApp()
        vm.setGeminiKey("chave-123")
        assertEquals("chave-123", vm.geminiApiKey.value)
        assertEquals("Chave da API Gemini salva!", vm.statusBanner.value)
        vm.toggleMfa(false)
        assertFalse(vm.mfaEnabled.value)
        assertEquals("Autenticação Multifator (MFA) desativada.", vm.statusBanner.value)
        vm.toggleMfa(true)
        assertTrue(vm.mfaEnabled.value)
        assertEquals("Autenticação Multifator (MFA TOTP) ativada!", vm.statusBanner.value)
        vm.clearBanner()
        assertNull(vm.statusBanner.value)
    }
}
