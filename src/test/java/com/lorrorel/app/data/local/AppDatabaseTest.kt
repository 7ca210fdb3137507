/*
 * Builds a database at the current schema, saves one account and one transaction, then rebuilds
 * the accounts table by hand in its version-4 shape and stamps the file as version 4. Reopening
 * must then run MIGRATION_4_5. The assertions read the rows back through db { } and
 * AppDatabase.getInstance. The order matters: the version-5 handle is closed before anything else
 * opens the same file name.
 */
package com.lorrorel.app.data.local

import androidx.room.Room
import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The data layer: a version-4 database taken through MIGRATION_4_5 opens under Room's validation. */
class AppDatabaseTest : AppTest() {
    @Test
    fun version4DatabaseMigratesKeepingRows() {
        // Room's version-5 schema without the two overdraft columns is the version-4 one.
        val v5 = Room.databaseBuilder(context, AppDatabase::class.java, "despesas_pessoais.db").build()
        val account = AccountEntity(7, Institution.ITAU, "Itaú", AccountType.CHECKING, 123.45, includeInOverallBalance = false)
        runBlocking {
            v5.despesasDao().insertAccount(account)
            v5.despesasDao().insertTransaction(TransactionEntity(accountId = 7, categoryId = 1, institution = Institution.ITAU,
                description = "Luz", merchant = "ENEL", amount = 99.9, type = TransactionType.EXPENSE, paymentMethod = PaymentMethod.PIX))
        }
        v5.openHelper.writableDatabase.apply {
            // Reads the CREATE TABLE text that SQLite stored for accounts and cuts out the two
            // overdraft column definitions. The check stops the test if that exact fragment is no
            // longer in the stored text.
            val sql = query("SELECT sql FROM sqlite_master WHERE name = 'accounts'").use { it.moveToFirst(); it.getString(0) }
            val v4 = sql.replace(", `overdraftLimit` REAL NOT NULL, `overdraftUsed` REAL NOT NULL", "")
            check(v4 != sql)
            val cols = "id, institution, name, type, balance, creditLimit, currentInvoice, closingDay, dueDay, includeInOverallBalance"
            // This is the usual SQLite table rebuild: rename the table, create it in the old
            // shape, copy the shared columns across, then drop the renamed copy.
            execSQL("ALTER TABLE accounts RENAME TO accounts5")
            execSQL(v4)
            execSQL("INSERT INTO accounts ($cols) SELECT $cols FROM accounts5")
            execSQL("DROP TABLE accounts5")
            // Setting the user version to 4 is what makes the next open treat the file as version
            // 4 and migrate it.
            version = 4
        }
        v5.close()

        // The row must equal the inserted entity, so the overdraft columns added by the migration
        // must read back as the entity's default values.
        assertEquals(listOf(account), db { getAccountsList() })
        assertEquals(listOf("Luz"), db { getTransactionsList() }.map { it.description })
        assertEquals(5, AppDatabase.getInstance(context).openHelper.readableDatabase.version)
    }
}
