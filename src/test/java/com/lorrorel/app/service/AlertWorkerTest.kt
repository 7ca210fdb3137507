/*
 * Runs AlertWorker.doWork through WorkManager's test builder against the app database and reads
 * the posted notifications back from Robolectric's shadow NotificationManager. Bills due soon are
 * summed into notification 9001. Each credit card that closes today gets its own notice with id
 * 8000 plus the account id. schedulePeriodicAlerts leaves a single unique 12-hour work item,
 * however many times it is called.
 */
package com.lorrorel.app.service

import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** AlertWorker run as WorkManager runs it, and its 12-hour schedule. */
class AlertWorkerTest : AppTest() {
    private fun run() = runBlocking { TestListenableWorkerBuilder<AlertWorker>(context).build().doWork() }
    /**
     * Returns the text or title of the notification posted under that id, or null if none was
     * posted.
     */
    private fun shown(id: Int, key: String = Notification.EXTRA_TEXT) = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(id)?.extras?.getCharSequence(key)?.toString()

    @Test
    fun dueItemsAndCardsClosingTodayAreNotified() {
        waitUntil { db { getAccountsList().size == 6 } }
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        // Both new accounts close today. Only the credit card gets a closing notice, which is
        // shown by the null check for the checking account.
        val card = db { insertAccount(AccountEntity(0, Institution.OTHER, "Cartão X", AccountType.CREDIT_CARD, currentInvoice = 250.0, closingDay = today)) }.toInt()
        val checking = db { insertAccount(AccountEntity(0, Institution.OTHER, "Conta X", AccountType.CHECKING, closingDay = today)) }.toInt()
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        fun bill(amount: Double, due: Long, paid: Boolean = false) = TransactionEntity(
            0, 1, 1, Institution.OTHER, "Conta", "X", amount, TransactionType.EXPENSE, PaymentMethod.BOLETO, dueDate = due, isPaid = paid
        )
        // Not one of these counts as due within the next three days: the first is already paid,
        // the second was due yesterday, and the third is due in four days. So notification 9001
        // stays unposted.
        db { insertTransactions(listOf(bill(5.0, now + day, true), bill(7.0, now - day), bill(9.0, now + 4 * day))) }
        assertEquals(Result.success(), run())
        assertNull(shown(9001))
        assertEquals("Fatura Fechada: Cartão X", shown(8000 + card, Notification.EXTRA_TITLE))
        assertEquals("A fatura de Cartão X fechou em R$ 250,00. Novas compras entrarão no próximo mês (Aproveite o melhor dia de compra)!", shown(8000 + card))
        assertNull(shown(8000 + checking))
        // Two unpaid bills, due in 2 days and in 1 day, give a count of 2 and 100 + 20.50 =
        // 120.50. The earlier three are still left out.
        db { insertTransactions(listOf(bill(100.0, now + 2 * day), bill(20.5, now + day))) }
        run()
        assertEquals("Você tem 2 conta(s)/fatura(s) vencendo nos próximos 3 dias (Total: R$ 120,50). Evite juros!", shown(9001))
    }

    @Test
    fun periodicAlertsAreScheduledOnce() {
        val wm = WorkManager.getInstance(context)
        // Unique work is looked up by its name, which is the name schedulePeriodicAlerts must
        // enqueue under.
        fun infos() = wm.getWorkInfosForUniqueWork("despesas_due_date_checker").get()
        AlertWorker.schedulePeriodicAlerts(context)
        val first = infos().single().id
        // The second call leaves the same work id in place, so the existing work is kept rather
        // than replaced.
        AlertWorker.schedulePeriodicAlerts(context)
        assertEquals(listOf(first), infos().map { it.id })
        // Twelve hours is 43,200,000 ms.
        assertEquals(12 * 3_600_000L, infos()[0].periodicityInfo!!.repeatIntervalMillis)
    }
}
