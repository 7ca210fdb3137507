/*
 * Checks app start-up end to end under Robolectric through the AppTest launcher. One test races
 * the seed routines before launch and confirms the data and the due-date work still exist exactly
 * once. Another plants stale accounts and transactions, launches, checks each start-up repair and
 * a duplicate pair, then relaunches to see the repairs do not repeat. The last resolves manifest
 * entries through the package manager and shows WorkManager becomes available through the startup
 * content provider.
 */
package com.lorrorel.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.ExpenseTaxonomy
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.StatementImporter
import com.lorrorel.app.service.BankNotificationListenerService
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric

/** The app's start (seed, AlertWorker, start-up passes) and the manifest it runs under. */
class AppStartTest : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Shared seed checks, also run after a relaunch, so any second seeding fails them: six
     * accounts in this order, each default category with exactly its subcategories, 106
     * subcategories in all, and one enqueued unique work.
     */
    private fun assertSeededOnce() {
        assertEquals(listOf("Nubank", "Itaú", "Santander / Way", "Mercado Pago", "PicPay", "Caju Benefícios"),
            db { getAccountsList() }.map { it.name })
        val cats = db { getCategoriesList() }
        val subs = db { getSubcategoriesList() }
        assertEquals(ExpenseTaxonomy.defaultCategorySpecs.map { it.name }.sorted(), cats.map { it.name }.sorted())
        ExpenseTaxonomy.defaultCategorySpecs.forEach { spec ->
            val id = cats.single { it.name == spec.name }.id
            assertEquals(spec.subcategories.sorted(), subs.filter { it.categoryId == id }.map { it.name }.sorted())
        }
        assertEquals(106, subs.size)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("despesas_due_date_checker").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun freshStartSeedsOnceSchedulesAlertsAndShowsEmptyList() {
        // A second seed and category repair run alongside the onCreate seed, then VM init seeds again.
        runBlocking(Dispatchers.IO) {
            // Both run concurrently on the IO dispatcher before the activity exists, so start-up
            // meets data they wrote partly or fully.
            listOf(async { AppDatabase.seedInitialData(dao) },
                async { AppDatabase.ensureDefaultCategoriesAndSubcategories(dao) }).awaitAll()
        }
        startApp()
        assertSeededOnce()
        compose.onNodeWithText("Nenhum lançamento registrado.").assertExists()
    }

    @Test
    fun startUpPassesRepairExistingData() {
        // Seeds before launch so the test can alter seeded rows first.
        runBlocking { AppDatabase.seedInitialData(dao) }
        val acc = db { getAccountsList() }
        db {
            // These three accounts get values the asserts below expect start-up to replace:
            // closing and due days 27/3 and 30/7, and the Itaú card turned back into a checking
            // account with no invoice.
            updateAccount(acc[0].copy(closingDay = 10, dueDay = 20))
            updateAccount(acc[1].copy(type = AccountType.CREDIT_CARD, name = "Itaúcard", currentInvoice = 120.0))
            updateAccount(acc[2].copy(closingDay = 1, dueDay = 1))
        }
        // clear() zeroes seconds and millis, so every entry built from this fixed noon date shares
        // one exact instant.
        val day = Calendar.getInstance().apply { clear(); set(2025, Calendar.MARCH, 10, 12, 0) }.timeInMillis
        fun tx(desc: String, amount: Double, accountId: Long, inst: Institution, time: Long = day,
               method: PaymentMethod = PaymentMethod.DEBIT, type: String = "Alimentação",
               source: TransactionSource = TransactionSource.MANUAL, hash: String = "") = db {
            insertTransaction(TransactionEntity(accountId = accountId, categoryId = 1, institution = inst,
                description = desc, merchant = desc.uppercase(), amount = amount, type = TransactionType.EXPENSE,
                paymentMethod = method, expenseType = type, timestamp = time, source = source, dedupHash = hash))
        }
        // An old category name; the assert below expects it moved to the Moradia category and its
        // id.
        val rent = tx("Aluguel", 900.0, 2, Institution.ITAU, type = "Moradia & Contas")
        // The assert below expects its timestamp to equal the date in its dedup hash as
        // StatementImporter parses it.
        val ofx = tx("Posto", 70.0, 2, Institution.ITAU, source = TransactionSource.OFX_IMPORT, hash = "ITAU_X1_20250302")
        // A current credit purchase that must stay unpaid after start-up.
        val card = tx("Cinema", 45.0, 1, Institution.NUBANK, System.currentTimeMillis(), PaymentMethod.CREDIT)
        // Two identical entries a minute apart, expected to form the single duplicate pair.
        val dupA = tx("Padaria", 12.5, 5, Institution.PICPAY)
        val dupB = tx("Padaria", 12.5, 5, Institution.PICPAY, day + 60_000)

        val vm = startApp()
        // Duplicate candidates appearing is the sign the start-up passes have finished.
        waitUntil { vm.duplicateCandidates.value.isNotEmpty() }
        val pair = vm.duplicateCandidates.value.single()
        assertEquals(setOf(dupA, dupB), setOf(pair.original.id, pair.duplicate.id))
        val accounts = db { getAccountsList() }
        assertEquals(listOf(27, 3, 30, 7), listOf(accounts[0].closingDay, accounts[0].dueDay, accounts[2].closingDay, accounts[2].dueDay))
        assertEquals(Triple(AccountType.CHECKING, "Itaú", 0.0), accounts[1].let { Triple(it.type, it.name, it.currentInvoice) })
        val txs = db { getTransactionsList() }.associateBy { it.id }
        val moradia = db { getCategoriesList() }.single { it.name == "Moradia" }.id
        assertEquals("Moradia" to moradia, txs[rent]!!.let { it.expenseType to it.categoryId })
        assertEquals(StatementImporter.parseOfxDateToMillis("20250302"), txs[ofx]!!.timestamp)
        assertFalse(txs[card]!!.isPaid)

        // The Itaú conversion runs once: a card made later stays a card; a relaunch adds nothing.
        db { updateAccount(getAccountById(2)!!.copy(type = AccountType.CREDIT_CARD)) }
        // The first activity is closed before relaunching.
        scenario!!.close()
        // After relaunch the account changed to a card must stay a card, and the seed checks must
        // still pass.
        val again = startApp()
        waitUntil { again.duplicateCandidates.value.isNotEmpty() }
        assertEquals(AccountType.CREDIT_CARD, db { getAccountById(2) }!!.type)
        assertSeededOnce()
    }

    @Test
    fun manifestDeclaresLauncherListenerAndWorkManagerStartup() {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // The !! fails the test if no launcher activity resolves for the package.
        assertEquals(MainActivity::class.java.name, pm.resolveActivity(launcher, 0)!!.activityInfo.name)
        // single() requires exactly one notification listener service in the package.
        val listener = pm.queryIntentServices(Intent("android.service.notification.NotificationListenerService")
            .setPackage(context.packageName), 0).single().serviceInfo
        assertEquals(BankNotificationListenerService::class.java.name to "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
            listener.name to listener.permission)

        // Clears both the test helper's delegate and the cached default instance, so getInstance
        // has nothing to return and throws.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        assertThrows(IllegalStateException::class.java) { WorkManager.getInstance(context) }
        // Running the startup provider under the app's authority must initialize WorkManager, so
        // the next getInstance succeeds.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.lorrorel.app.androidx-startup")
        WorkManager.getInstance(context)
    }
}
