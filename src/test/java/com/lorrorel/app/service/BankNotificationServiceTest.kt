/*
 * Calls BankNotificationListenerService.onNotificationPosted with hand-built
 * StatusBarNotifications. Saving happens off the calling thread, so the tests wait on database
 * state rather than on the call. They check these: a declined purchase is dropped, a repeated
 * purchase is saved once, and a 3x purchase becomes three linked unpaid rows. The card invoice
 * grows only when the purchase falls in the active invoice, and a category budget alert appears.
 * Pix notices move the checking balance, and a matching incoming Pix becomes a transfer.
 * Notification access is read from the secure setting. The view model's simulated capture is shown
 * through its banners.
 */
package com.lorrorel.app.service

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import java.util.Calendar
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Bank notifications posted to the listener service, and the VM's simulated capture. */
class BankNotificationServiceTest : AppTest() {
    /**
     * Built through Robolectric so the service's create step runs before any notification is
     * posted.
     */
    private val service by lazy { Robolectric.buildService(BankNotificationListenerService::class.java).create().get() }
    private val nu = "com.nu.production"
    private val mp = "com.mercadopago.wallet"

    /**
     * Only the package, title and text vary; the channel id and other fields are fixed values.
     */
    private fun post(pkg: String, title: String, text: String) {
        val n = Notification.Builder(context, "c").setContentTitle(title).setContentText(text).build()
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
    }

    private fun rows() = db { getTransactionsList() }

    @Test
    fun cardPurchaseSavedOnceDeclinedDroppedInstallmentsAndBudgetAlert() {
        startApp()
        val food = db { getCategoriesList().first { it.name == "Alimentação" } }
        db { updateCategory(food.copy(monthlyLimit = 100.0)) }
        // A 50.0 expense from last month in Alimentação. The alert below reads 84% (84.90 of 100),
        // so this row is not counted in the current month.
        val lastMonth = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.timeInMillis
        db { insertTransaction(TransactionEntity(accountId = 2, categoryId = food.id, institution = Institution.ITAU, description = "Feira",
            merchant = "FEIRA", amount = 50.0, type = TransactionType.EXPENSE, paymentMethod = PaymentMethod.DEBIT, timestamp = lastMonth)) }
        val invoice = db { getAccountById(1L)!!.currentInvoice }
        // inActive is true when a purchase made today falls in the invoice that
        // getActiveDueCalendar reports for closing day 27 and due day 3.
        val active = CreditCardBillingCycle.getActiveDueCalendar(27, 3)
        val inActive = CreditCardBillingCycle.calculateInvoiceForPurchase(System.currentTimeMillis(), 27, 3) ==
            active.get(Calendar.MONTH) to active.get(Calendar.YEAR)
        val outback = "Compra de R$ 84,90 APROVADA em OUTBACK STEAKHOUSE no cartão com final 4821."
        // The declined purchase must leave no row.
        post(nu, "Compra recusada", "Compra recusada de R$ 55,00 em PADARIA X.")
        post(nu, "Compra no crédito aprovada", outback)
        // The two rows are last month's Feira and the first Outback. Waiting here means the first
        // Outback is saved before the repeat arrives.
        waitUntil { rows().size >= 2 }
        post(nu, "Compra no crédito aprovada", outback)
        post(nu, "Compra aprovada", "Compra de R$ 30,00 APROVADA em LOJA TESTE em 3x de R$ 10,00")
        // The five rows are Feira, one Outback and three installments, so the repeated Outback
        // added nothing.
        waitUntil { rows().size >= 5 }
        // Lets any late work finish, so that a delayed duplicate would appear in the exact count.
        settle()
        val all = rows()
        assertEquals(5, all.size)
        val o = all.single { it.merchant == "OUTBACK STEAKHOUSE" }
        assertEquals(listOf(1L, 84.9, PaymentMethod.CREDIT, false, food.id), listOf(o.accountId, o.amount, o.paymentMethod, o.isPaid, o.categoryId))
        val parts = all.filter { it.merchant == "LOJA TESTE" }.sortedBy { it.installmentCurrent }
        assertEquals(listOf(1, 2, 3), parts.map { it.installmentCurrent })
        assertTrue(parts.all { it.amount == 10.0 && !it.isPaid && it.accountId == 1L && it.recurringGroupId == parts[0].recurringGroupId })
        // When the purchases fall in the active invoice, it grows by 84.90 + 10.00 = 94.90. That
        // is only the first installment, not the 30.00 total; otherwise the invoice stays
        // unchanged.
        assertEquals(invoice + if (inActive) 94.9 else 0.0, db { getAccountById(1L)!!.currentInvoice }, 0.001)
        val titles = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        // 84.90 of the 100.0 limit gives 84%.
        assertTrue(titles.toString(), "Alerta de Limite: Alimentação atingiu 84%" in titles)
    }

    @Test
    fun pixMovesCheckingBalanceAndAccessSettingIsRead() {
        startApp()
        assertFalse(BankNotificationListenerService.isNotificationAccessEnabled(context))
        val flat = ComponentName(context, BankNotificationListenerService::class.java).flattenToString()
        // The setting holds flattened component names separated by colons, and the service's name
        // is placed second.
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", "a.b/.C:$flat")
        assertTrue(BankNotificationListenerService.isNotificationAccessEnabled(context))
        db { updateAccount(getAccountById(4L)!!.copy(balance = 200.0)) }
        fun balance() = db { getAccountById(4L)!!.balance }
        // The Mercado Pago package writes to account 4: 200 − 49.90 = 150.10, and then + 100 =
        // 250.10.
        post(mp, "Pagamento via Pix enviado", "Você enviou R$ 49,90 para MERCADO LIVRE via Pix.")
        waitUntil { abs(balance() - 150.1) < 0.001 }
        post(mp, "Pix recebido", "Você recebeu um Pix de R$ 100,00 de FULANO")
        waitUntil { abs(balance() - 250.1) < 0.001 }
        val (inc, pix) = rows().sortedBy { it.type }.let { l -> l.single { it.type == TransactionType.INCOME } to l.single { it.type == TransactionType.EXPENSE } }
        assertEquals(listOf(4L, PaymentMethod.PIX, true, 49.9), listOf(pix.accountId, pix.paymentMethod, pix.isPaid, pix.amount))
        assertEquals(listOf(4L, "Renda", 100.0), listOf(inc.accountId, inc.expenseType, inc.amount))
        // Itaú's notice of the Pix pairs with the one sent: only Itaú moves, Mercado Pago moved already.
        post("com.itau", "Pix recebido", "Você recebeu um Pix de R$ 49,90 de FULANO")
        waitUntil { rows().any { it.type == TransactionType.TRANSFER } }
        // The matching amount turns the Itaú notice into a TRANSFER row. Itaú's account 2 ends at
        // 49.90, and account 4 keeps 250.10.
        assertEquals(49.9, db { getAccountById(2L)!!.balance }, 0.001)
        assertEquals(250.1, balance(), 0.001)
    }

    @Test
    fun simulatedNubankNotificationIsCapturedOnce() {
        val vm = startApp()
        vm.simulateBankNotification(Institution.NUBANK)
        // The first simulation is saved, and its banner shows the institution, merchant, type and
        // subtype.
        assertEquals("Capturado de Nubank: OUTBACK STEAKHOUSE (Alimentação > Restaurante)", vm.awaitBanner("OUTBACK"))
        vm.simulateBankNotification(Institution.NUBANK)
        // The second, identical simulation is rejected as recent, so only one 84.90 row exists.
        vm.awaitBanner("já foi registrada recentemente")
        assertEquals(listOf(84.9), rows().map { it.amount })
    }
}
