/*
 * Runs as a periodic background job that reads transactions and accounts from the local database
 * and posts reminder notifications. WorkManager calls doWork, which first sums unpaid transactions
 * due in the next three days into one summary notification. It then posts one notification for
 * each credit card whose closing day is today. Each send method creates its channel before
 * posting, and schedulePeriodicAlerts registers the job under a unique name.
 */
package com.lorrorel.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.AccountEntity

import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class AlertWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Reads the full lists from the DAO and filters them in memory, then returns success whether
     * or not any notification was posted.
     */
    override suspend fun doWork(): Result {
        val db = AppDatabase.getInstance(applicationContext)
        val dao = db.despesasDao()
        
        // 1. Buscar transações pendentes que vencem em breve
        val pendingTransactions = dao.getTransactionsList().filter { 
            !it.isPaid && it.dueDate != null 
        }
        
        val now = System.currentTimeMillis()
        // Three days in milliseconds is 3 × 24 × 60 × 60 × 1000 = 259,200,000, and the 1000L
        // operand makes the product a Long.
        val threeDaysMs = 3 * 24 * 60 * 60 * 1000L
        val upcomingDue = pendingTransactions.filter { tx ->
            val dDate = tx.dueDate ?: return@filter false
            // The range is inclusive at both ends and starts at now, so overdue transactions are
            // left out, while a due date exactly 72 hours ahead still counts.
            dDate in now..(now + threeDaysMs)
        }

        if (upcomingDue.isNotEmpty()) {
            val totalDue = upcomingDue.sumOf { it.amount }
            sendDueDateNotification(applicationContext, upcomingDue.size, totalDue)
        }

        // 2. Buscar fechamentos de faturas de cartão de crédito
        val accounts = dao.getAccountsList()
        // Uses the device's default time zone and compares only the day of month, not the month.
        // A closing day past the month's end closes on its last day.
        val today = Calendar.getInstance()
        val todayDay = today.get(Calendar.DAY_OF_MONTH)
        
        val cardsClosingToday = accounts.filter { 
            // For example, a closing day of 30 in a 28-day February compares as 28.
            it.type == AccountType.CREDIT_CARD && it.closingDay.coerceAtMost(today.getActualMaximum(Calendar.DAY_OF_MONTH)) == todayDay 
        }

        for (card in cardsClosingToday) {
            sendInvoiceClosedNotification(applicationContext, card)
        }

        return Result.success()
    }

    private fun sendDueDateNotification(context: Context, count: Int, total: Double) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "despesas_due_dates"
        
        val channel = NotificationChannel(
            channelId,
            "Vencimentos de Contas e Faturas",
            NotificationManager.IMPORTANCE_HIGH
        )
        // Re-creating a channel with an existing id does not reset the user's settings for it, so
        // this can run on every call.
        notificationManager.createNotificationChannel(channel)

        // The pt-BR locale uses a comma as the decimal separator, so a total of 1234.5 prints as
        // 1234,50.
        val formattedTotal = String.format(Locale.forLanguageTag("pt-BR"), "Você tem %d conta(s)/fatura(s) vencendo nos próximos 3 dias (Total: R$ %.2f). Evite juros!", count, total)

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Alerta de Vencimento Próximo")
            .setContentText(formattedTotal)
            .setStyle(NotificationCompat.BigTextStyle().bigText(formattedTotal))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // A fixed id means each run replaces the previous due-date notification instead of adding
        // another one.
        notificationManager.notify(9001, notification)
    }

    private fun sendInvoiceClosedNotification(context: Context, card: AccountEntity) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "despesas_card_invoices"

        val channel = NotificationChannel(
            channelId,
            "Fechamento de Faturas de Cartão",
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationManager.createNotificationChannel(channel)

        val currentAmount = card.currentInvoice
        // A zero or negative invoice gets a message that shows no amount.
        val formattedText = if (currentAmount > 0.0) {
            String.format(Locale.forLanguageTag("pt-BR"), "A fatura de %s fechou em R$ %.2f. Novas compras entrarão no próximo mês (Aproveite o melhor dia de compra)!", card.name, currentAmount)
        } else {
            "A fatura de ${card.name} fechou hoje. A partir de agora você aproveita o melhor dia de compra!"
        }

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("Fatura Fechada: ${card.name}")
            .setContentText(formattedText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(formattedText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // Offsetting the card id by 8000 gives each card its own notification, so id 5 posts as
        // 8005 and a later closing of that card replaces it.
        notificationManager.notify((card.id.toInt() + 8000), notification)
    }

    companion object {
        fun schedulePeriodicAlerts(context: Context) {
            val workManager = WorkManager.getInstance(context)
            val request = PeriodicWorkRequest.Builder(AlertWorker::class.java, 12L, TimeUnit.HOURS).build()
            
            // KEEP leaves a job already enqueued under this name untouched, so repeated calls do
            // not restart the 12-hour schedule.
            workManager.enqueueUniquePeriodicWork(
                "despesas_due_date_checker",
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }
}
