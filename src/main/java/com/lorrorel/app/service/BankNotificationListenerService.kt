/*
 * Watches posted notifications from supported bank apps, pulls their title and body text, and
 * hands them to a background coroutine that parses them into a transaction and records it in the
 * local database. All processing runs under one shared mutex, so duplicate checks and account
 * updates from near-simultaneous notifications never interleave. A parsed notice is dropped on an
 * exact hash match, or merged into a near-identical recent entry. It may instead be paired with an
 * opposite-type entry as a transfer, or inserted as one row or an installment series, with the
 * matching account adjusted. Only the insert path then sums the category's spending for the month
 * and may post a budget alert.
 */
package com.lorrorel.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CreditCardBillingCycle
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionSource
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.BankNotificationParser
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * onNotificationPosted receives events only after the user grants notification access, which
 * isNotificationAccessEnabled checks.
 */
class BankNotificationListenerService : NotificationListenerService() {

    /**
     * SupervisorJob keeps one failed processing coroutine from cancelling the scope and the
     * notifications after it; the IO dispatcher suits the database work.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        // Each early return below drops the event before any coroutine is launched, so ignored
        // notifications cost no database access.
        if (sbn == null) return
        val notification = sbn.notification ?: return

        // Ignora notificações de resumo de grupo
        if ((notification.flags and android.app.Notification.FLAG_GROUP_SUMMARY) != 0) return

        val packageName = sbn.packageName ?: return
        // Skips this app's own notifications, so the budget alerts posted by
        // sendBudgetAlertNotification are never fed back in as bank messages.
        if (packageName == applicationContext.packageName) return

        if (!BankNotificationParser.isSupportedPackage(packageName)) return

        val extras = notification.extras ?: return
        val title = extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString().orEmpty()
        // Prefers the expanded big text, which usually holds the full message, and falls back to
        // the normal text, then to an empty string.
        val text = extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT)?.toString()
            ?: extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString().orEmpty()

        // A notice is dropped only when both parts are blank; one non-blank part is enough to try
        // parsing.
        if (title.isBlank() && text.isBlank()) return

        // The extras are read synchronously before launching, and only plain strings cross into
        // the coroutine.
        serviceScope.launch {
            processNotificationPayload(applicationContext, packageName, title, text)
        }
    }

    companion object {
        private const val ALERT_CHANNEL_ID = "despesas_budget_alerts"
        /**
         * Lives in the companion, so every service instance and any other caller of
         * processNotificationPayload share this one lock.
         */
        private val processingMutex = Mutex()

        /**
         * The secure setting holds the flattened component names of enabled listeners, so a
         * substring match on this service's flattened name tells whether access is granted; a
         * missing setting counts as not granted.
         */
        fun isNotificationAccessEnabled(context: Context): Boolean {
            val flat = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            ) ?: return false
            val target = ComponentName(context, BankNotificationListenerService::class.java).flattenToString()
            return flat.contains(target)
        }

        /**
         * Returns the inserted, promoted or transfer-relabelled entity, or null when parsing
         * fails, the hash already exists, or a fuzzy duplicate is not promoted.
         */
        suspend fun processNotificationPayload(
            context: Context,
            packageName: String,
            title: String,
            text: String
        ): TransactionEntity? = processingMutex.withLock {
            val db = AppDatabase.getInstance(context)
            val dao = db.despesasDao()

            // Categories are loaded before parsing so the parser can suggest one, and the same
            // list is reused for the budget check at the end.
            val categories = dao.getCategoriesList()
            val parsed = BankNotificationParser.parseNotification(
                packageName = packageName,
                title = title,
                text = text,
                categories = categories
            ) ?: return@withLock null

            if (dao.existsByDedupHash(parsed.dedupHash)) return@withLock null

            val nowMs = System.currentTimeMillis()
            val allTransactions = dao.getTransactionsList()
            // Merchant key: uppercase, strip everything but A-Z and 0-9, keep the first six
            // characters; "Padaria São João" becomes "PADARIASOJOO" and then "PADARI".
            val parsedMerchantKey = parsed.merchant.uppercase(Locale.US)
                .replace(Regex("[^A-Z0-9]"), "")
                .take(6)
            // A fuzzy duplicate has the same type, a timestamp within 15 minutes of now
            // (processing time, not the notification's), an amount within one cent, and the same
            // institution or merchant key. The whole transaction table is scanned.
            val fuzzyDuplicate = allTransactions.find { txn ->
                txn.type == parsed.type &&
                abs(txn.timestamp - nowMs) <= 15 * 60 * 1000L &&
                abs(txn.amount - parsed.amount) < 0.01 &&
                (
                    txn.institution == parsed.institution ||
                    txn.merchant.uppercase(Locale.US)
                        .replace(Regex("[^A-Z0-9]"), "")
                        .take(6) == parsedMerchantKey
                )
            }

            val targetAccount = dao.getAccountByInstitution(parsed.institution)
            // With no account for the institution, rows are saved under id 1, but every balance
            // update below is skipped because targetAccount is null.
            val targetAccountId = targetAccount?.id ?: 1L

            val savedTransaction: TransactionEntity = if (fuzzyDuplicate != null) {
                // A debit notice that matches an entry saved with another payment method rewrites
                // that entry as a paid debit, unless the notice came from Google Wallet.
                val shouldPromotePendingCredit =
                    !parsed.isFromGoogleWallet &&
                    fuzzyDuplicate.paymentMethod != parsed.paymentMethod &&
                    parsed.paymentMethod == PaymentMethod.DEBIT
                if (shouldPromotePendingCredit) {
                    val promoted = fuzzyDuplicate.copy(
                        description = parsed.description,
                        paymentMethod = PaymentMethod.DEBIT,
                        isPaid = true
                    )
                    // coerceAtLeast stops the invoice going negative: an invoice of 30.00 and an
                    // amount of 50.00 gives 0.0, not -20.00; applyExpense runs on that copy so
                    // both changes land in one update.
                    dao.updateTransaction(promoted)
                    // Retira o valor da fatura e debita do saldo da conta
                    targetAccount?.let { acc ->
                        dao.updateAccount(
                            acc.copy(currentInvoice = (acc.currentInvoice - parsed.amount).coerceAtLeast(0.0))
                                .applyExpense(parsed.amount)
                        )
                    }
                    return@withLock promoted
                } else {
                    // Any other fuzzy match is treated as the same event already saved, and
                    // nothing is written.
                    return@withLock null
                }
            } else {
                // A same-amount entry of the opposite type, from another institution, within 10
                // minutes, is read as the other side of a transfer. The new notice is not
                // inserted. This notice's account moves, the earlier entry's account too unless
                // it was saved paid (and so moved already), and the existing row is rewritten as
                // TRANSFER.
                val correspondingTransfer = allTransactions.find { txn ->
                    txn.institution != parsed.institution &&
                    abs(txn.timestamp - nowMs) <= 10 * 60 * 1000L &&
                    abs(txn.amount - parsed.amount) < 0.01 &&
                    (
                        (parsed.type == TransactionType.INCOME && txn.type == TransactionType.EXPENSE) ||
                        (parsed.type == TransactionType.EXPENSE && txn.type == TransactionType.INCOME)
                    )
                }

                if (correspondingTransfer != null) {
                    targetAccount?.let { acc ->
                        val updated = if (parsed.type == TransactionType.INCOME) acc.applyIncome(parsed.amount) else acc.applyExpense(parsed.amount)
                        dao.updateAccount(updated)
                    }
                    // The earlier entry's account is looked up by its stored id first, then by its
                    // institution.
                    val txnAcc = if (correspondingTransfer.isPaid) null else dao.getAccountById(correspondingTransfer.accountId) ?: dao.getAccountByInstitution(correspondingTransfer.institution)
                    txnAcc?.let { acc ->
                        val updated = if (correspondingTransfer.type == TransactionType.EXPENSE) acc.applyExpense(correspondingTransfer.amount) else acc.applyIncome(correspondingTransfer.amount)
                        dao.updateAccount(updated)
                    }

                    // The expense side is the source: an income notice at bank B paired with an
                    // earlier expense at bank A yields "A -> B".
                    val srcInst = if (parsed.type == TransactionType.INCOME) correspondingTransfer.institution else parsed.institution
                    val dstInst = if (parsed.type == TransactionType.INCOME) parsed.institution else correspondingTransfer.institution

                    // The existing row keeps its id, amount and timestamp; only the description,
                    // type and expense labels change, and this path returns before the budget
                    // check.
                    val transferred = correspondingTransfer.copy(
                        description = "Transferência: ${srcInst.displayName} -> ${dstInst.displayName}",
                        type = TransactionType.TRANSFER,
                        expenseType = "Financeiro & Outros",
                        expenseSubtype = "Transferência entre Contas"
                    )
                    dao.updateTransaction(transferred)
                    return@withLock transferred
                } else {
                    val isCreditCardAccount = targetAccount?.type == AccountType.CREDIT_CARD
                    // A credit notice on an account that is not a credit card, or with no account
                    // found, is stored as debit.
                    val effectivePaymentMethod = when {
                        parsed.paymentMethod == PaymentMethod.CREDIT && isCreditCardAccount -> PaymentMethod.CREDIT
                        parsed.paymentMethod == PaymentMethod.CREDIT && !isCreditCardAccount -> PaymentMethod.DEBIT
                        else -> parsed.paymentMethod
                    }
                    // Only credit-card expenses go to the invoice; they are saved unpaid, and
                    // everything else is paid and moves the balance at once.
                    val needsInvoice = parsed.type == TransactionType.EXPENSE && effectivePaymentMethod == PaymentMethod.CREDIT && isCreditCardAccount

                    // An installment series is built only for invoice purchases with more than one
                    // installment; otherwise a single row is saved.
                    val txnToSave = if (needsInvoice && parsed.installmentTotal > 1) {
                        // The shared group id is "NOTIF_" plus the first eight characters of a
                        // random UUID, linking the installments.
                        val installmentGroupId = "NOTIF_${UUID.randomUUID().toString().take(8)}"
                        val base = Calendar.getInstance().apply { timeInMillis = nowMs }
                        // Each installment's timestamp and due date is now plus offset months;
                        // Calendar.add moves to the last valid day, so Jan 31 plus one month lands
                        // on the end of February.
                        val list = (0 until parsed.installmentTotal).map { offset ->
                            val installmentCal = (base.clone() as Calendar).apply {
                                add(Calendar.MONTH, offset)
                            }
                            // The first installment carries the parsed hash, so a repeat of the
                            // same notice is caught by the hash check; later ones get suffixes
                            // such as _2 and _3.
                            TransactionEntity(
                                accountId = targetAccountId,
                                categoryId = parsed.suggestedCategoryId,
                                institution = parsed.institution,
                                description = "${parsed.description} (${offset + 1}/${parsed.installmentTotal})",
                                merchant = parsed.merchant,
                                amount = parsed.installmentAmount,
                                type = parsed.type,
                                paymentMethod = effectivePaymentMethod,
                                expenseType = parsed.expenseType,
                                expenseSubtype = parsed.expenseSubtype,
                                isPaid = false,
                                timestamp = installmentCal.timeInMillis,
                                dueDate = installmentCal.timeInMillis,
                                installmentCurrent = offset + 1,
                                installmentTotal = parsed.installmentTotal,
                                recurringGroupId = installmentGroupId,
                                source = TransactionSource.NOTIFICATION,
                                dedupHash = if (offset == 0) parsed.dedupHash else "${parsed.dedupHash}_${offset + 1}",
                                rawNotificationText = parsed.rawText
                            )
                        }
                        dao.insertTransactions(list)

                        if (targetAccount != null) {
                            // Only one installment amount is added to the invoice, and only when
                            // the purchase falls in the currently active due cycle; the account
                            // balance is not changed here.
                            val (newMonth, newYear) = CreditCardBillingCycle.calculateInvoiceForPurchase(
                                nowMs,
                                targetAccount.closingDay,
                                targetAccount.dueDay
                            )
                            val activeCal = CreditCardBillingCycle.getActiveDueCalendar(targetAccount.closingDay, targetAccount.dueDay)
                            val activeMonth = activeCal.get(Calendar.MONTH)
                            val activeYear = activeCal.get(Calendar.YEAR)

                            if (newMonth == activeMonth && newYear == activeYear) {
                                dao.updateAccount(targetAccount.copy(currentInvoice = targetAccount.currentInvoice + parsed.installmentAmount))
                            }
                        }
                        list.first()
                    } else {
                        // isPaid = !needsInvoice: a card purchase waits for its invoice, while
                        // debit and income entries are settled immediately.
                        val normalTxn = TransactionEntity(
                            accountId = targetAccountId,
                            categoryId = parsed.suggestedCategoryId,
                            institution = parsed.institution,
                            description = parsed.description,
                            merchant = parsed.merchant,
                            amount = parsed.amount,
                            type = parsed.type,
                            paymentMethod = effectivePaymentMethod,
                            expenseType = parsed.expenseType,
                            expenseSubtype = parsed.expenseSubtype,
                            isPaid = !needsInvoice,
                            timestamp = nowMs,
                            dueDate = nowMs,
                            installmentCurrent = 1,
                            installmentTotal = 1,
                            source = TransactionSource.NOTIFICATION,
                            dedupHash = parsed.dedupHash,
                            rawNotificationText = parsed.rawText
                        )
                        // The generated row id is kept so the returned copy matches the stored
                        // row.
                        val savedId = dao.insertTransaction(normalTxn)

                        if (targetAccount != null) {
                            val (newMonth, newYear) = CreditCardBillingCycle.calculateInvoiceForPurchase(
                                nowMs,
                                targetAccount.closingDay,
                                targetAccount.dueDay
                            )
                            val activeCal = CreditCardBillingCycle.getActiveDueCalendar(targetAccount.closingDay, targetAccount.dueDay)
                            val activeMonth = activeCal.get(Calendar.MONTH)
                            val activeYear = activeCal.get(Calendar.YEAR)
                            val isSameInvoice = (newMonth == activeMonth && newYear == activeYear)

                            // Expenses on the card raise the invoice only within the active cycle
                            // and otherwise leave the account as is. Other expenses reduce the
                            // balance through applyExpense. Income and transfer notices credit
                            // this account.
                            val updatedAcc = if (parsed.type != TransactionType.INCOME && parsed.type != TransactionType.TRANSFER) {
                                if (needsInvoice) {
                                    if (isSameInvoice) targetAccount.copy(currentInvoice = targetAccount.currentInvoice + parsed.amount)
                                    else targetAccount
                                } else {
                                    targetAccount.applyExpense(parsed.amount)
                                }
                            } else {
                                targetAccount.applyIncome(parsed.amount)
                            }
                            dao.updateAccount(updatedAcc)
                        }
                        normalTxn.copy(id = savedId)
                    }

                    // For a parsed transfer naming its counterpart, that institution's account is
                    // debited, mirroring the credit applied to this account above.
                    if (parsed.type == TransactionType.TRANSFER) {
                        parsed.counterpartInstitution?.let { counterInst ->
                            val counterAcc = dao.getAccountByInstitution(counterInst)
                            counterAcc?.let { acc ->
                                dao.updateAccount(acc.applyExpense(parsed.amount))
                            }
                        }
                    }

                    txnToSave
                }
            }

            // Reached only by the insert path, since the promotion and transfer paths return
            // earlier.
            val suggestedCategory = categories.find { it.id == parsed.suggestedCategoryId }
            if (suggestedCategory != null && suggestedCategory.monthlyLimit > 0.0 && parsed.type == TransactionType.EXPENSE) {
                // The list is reloaded so the rows just inserted are included in the month's
                // total.
                val updatedTransactions = dao.getTransactionsList()
                val nowCal = Calendar.getInstance().apply { timeInMillis = nowMs }
                // Only expenses dated in the current calendar month count, so future installments
                // of a series are left out until their month.
                val currentMonthCategorySpent = updatedTransactions
                    .filter { it.categoryId == suggestedCategory.id && it.type == TransactionType.EXPENSE }
                    .filter {
                        val cal = Calendar.getInstance().apply { timeInMillis = it.timestamp }
                        cal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) && cal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)
                    }
                    .sumOf { it.amount }

                // The percentage is truncated: 450 spent of a 500 limit gives 90, which alerts
                // with an 80 threshold. Every later expense above the threshold alerts again.
                val usagePercent = (currentMonthCategorySpent / suggestedCategory.monthlyLimit * 100).toInt()
                if (usagePercent >= suggestedCategory.alertThresholdPercent) {
                    sendBudgetAlertNotification(
                        context = context,
                        categoryName = suggestedCategory.name,
                        usagePercent = usagePercent,
                        spent = currentMonthCategorySpent,
                        limit = suggestedCategory.monthlyLimit
                    )
                }
            }

            savedTransaction
        }

        /**
         * The channel is created on every call; creating one whose id already exists does not
         * change its importance.
         */
        fun sendBudgetAlertNotification(
            context: Context,
            categoryName: String,
            usagePercent: Int,
            spent: Double,
            limit: Double
        ) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            val channel = NotificationChannel(
                ALERT_CHANNEL_ID,
                "Alertas de Limites e Vencimentos",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)

            val title = if (usagePercent >= 100) {
                "Teto de Gastos Estourado: $categoryName ($usagePercent%)"
            } else {
                "Alerta de Limite: $categoryName atingiu $usagePercent%"
            }
            // The pt-BR locale formats decimals with a comma, so 450.5 prints as "450,50".
            val content = String.format(
                ptBrLocale,
                "Você já utilizou R$ %.2f do seu teto mensal de R$ %.2f nesta categoria.",
                spent,
                limit
            )

            val builder = NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)

            // The id comes from the category name's hash, so a new alert for the same category
            // replaces the previous one instead of stacking.
            notificationManager.notify(categoryName.hashCode(), builder.build())
        }

        /**
         * Declared after the functions but initialized when the companion loads, before any alert
         * can be sent.
         */
        private val ptBrLocale = Locale.forLanguageTag("pt-BR")
    }
}
