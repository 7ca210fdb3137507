/*
 * Defines the app's Room database of accounts, transactions, categories and subcategories, a
 * single shared instance of it, its schema migrations, and the seeding of default data.
 * getInstance builds the database once and registers callbacks that run seedInitialData after the
 * schema is first created or destructively recreated. seedInitialData inserts six starter accounts
 * into an empty accounts table, then hands off to ensureDefaultCategoriesAndSubcategories, which
 * renames legacy categories and adds any default categories or subcategories still missing. All
 * seeding steps share seedMutex, and the built database is kept in INSTANCE.
 */
package com.lorrorel.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.AccountType
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.ExpenseTaxonomy
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.SubcategoryEntity
import com.lorrorel.app.data.model.TransactionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Version 5 is where the migration chain below ends; a stored version with no registered path to
 * it falls back to destructive recreation.
 */
@Database(
    entities = [
        AccountEntity::class,
        TransactionEntity::class,
        CategoryEntity::class,
        SubcategoryEntity::class
    ],
    version = 5,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun despesasDao(): DespesasDao

    companion object {
        /**
         * Volatile so a thread that skips the synchronized block still sees a fully published
         * instance.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // The onCreate callback and MainViewModel's init both seed on a fresh install; this lock
        // makes each check-then-insert step run alone, so neither can insert what the other did.
        private val seedMutex = Mutex()

        // Migração leve: 2 -> 3
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each added column has a default, so existing rows get 0 and the NOT NULL
                // constraint holds without rewriting data.
                db.execSQL("ALTER TABLE categories ADD COLUMN isCustom INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE categories ADD COLUMN isHidden INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE categories ADD COLUMN orderIndex INTEGER NOT NULL DEFAULT 0")

                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS subcategories (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        categoryId INTEGER NOT NULL,
                        name TEXT NOT NULL,
                        isCustom INTEGER NOT NULL DEFAULT 0,
                        isHidden INTEGER NOT NULL DEFAULT 0,
                        orderIndex INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
                db.execSQL("CREATE INDEX IF NOT EXISTS index_subcategories_categoryId ON subcategories(categoryId)")
            }
        }

        // Migração: 3 -> 4 (Adicionar includeInOverallBalance)
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The default of 1 puts every account that existed before this version into the
                // overall balance.
                db.execSQL("ALTER TABLE accounts ADD COLUMN includeInOverallBalance INTEGER NOT NULL DEFAULT 1")
            }
        }

        // Migração: 4 -> 5 (Adicionar campos de cheque especial)
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing accounts start with no overdraft limit and nothing used.
                db.execSQL("ALTER TABLE accounts ADD COLUMN overdraftLimit REAL NOT NULL DEFAULT 0.0")
                db.execSQL("ALTER TABLE accounts ADD COLUMN overdraftUsed REAL NOT NULL DEFAULT 0.0")
            }
        }

        fun getInstance(context: Context): AppDatabase {
            // A fast path without locking once the instance exists; only the first callers contend
            // for the lock.
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // The application context is used so the long-lived singleton never keeps an
                // Activity alive.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "despesas_pessoais.db"
                )
                    .addMigrations(
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5
                    )
                    // Em caso de downgrade/migração incompatível, recria o schema
                    .fallbackToDestructiveMigration(true)
                    .addCallback(object : RoomDatabase.Callback() {
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                            // The callback runs while the database is being opened, so seeding is
                            // moved to a separate IO coroutine. It reads INSTANCE when it runs,
                            // and seeds nothing from here if INSTANCE is still null at that point.
                            CoroutineScope(Dispatchers.IO).launch {
                                INSTANCE?.let { database ->
                                    seedInitialData(database.despesasDao())
                                }
                            }
                        }

                        // After a destructive migration the tables are empty again, so the same
                        // seeding is repeated.
                        override fun onDestructiveMigration(db: SupportSQLiteDatabase) {
                            super.onDestructiveMigration(db)
                            CoroutineScope(Dispatchers.IO).launch {
                                INSTANCE?.let { database ->
                                    seedInitialData(database.despesasDao())
                                }
                            }
                        }
                    })
                    .build()
                // Assigned only after build() returns, which is why the callbacks look up INSTANCE
                // lazily inside their coroutines.
                INSTANCE = instance
                instance
            }
        }

        /**
         * Garante contas iniciais; categorias/subcategorias sempre via helper canônico.
         */
        suspend fun seedInitialData(dao: DespesasDao) {
            // The lock covers only the account step. ensureDefaultCategoriesAndSubcategories takes
            // the same lock itself, and Mutex is not reentrant, so calling it inside this block
            // would suspend forever.
            seedMutex.withLock {
            val existingAccounts = dao.getAccountsList()
            // All or nothing: if even one account exists, none of the six defaults is inserted.
            // The fixed ids 1 to 6 pin each starter account to a known key.
            if (existingAccounts.isEmpty()) {
                dao.insertAccounts(
                    listOf(
                        AccountEntity(
                            id = 1L,
                            institution = Institution.NUBANK,
                            name = "Nubank",
                            type = AccountType.CREDIT_CARD,
                            balance = 0.0, creditLimit = 0.0, currentInvoice = 0.0,
                            closingDay = 27,
                            dueDay = 3
                        ),
                        AccountEntity(
                            id = 2L,
                            institution = Institution.ITAU,
                            name = "Itaú",
                            type = AccountType.CHECKING,
                            balance = 0.0, creditLimit = 0.0, currentInvoice = 0.0,
                            closingDay = 8,
                            dueDay = 15
                        ),
                        AccountEntity(
                            id = 3L,
                            institution = Institution.SANTANDER,
                            name = "Santander / Way",
                            type = AccountType.CREDIT_CARD,
                            balance = 0.0, creditLimit = 0.0, currentInvoice = 0.0,
                            closingDay = 30,
                            dueDay = 7
                        ),
                        AccountEntity(
                            id = 4L,
                            institution = Institution.MERCADO_PAGO,
                            name = "Mercado Pago",
                            type = AccountType.CHECKING,
                            balance = 0.0, creditLimit = 0.0, currentInvoice = 0.0,
                            closingDay = 5,
                            dueDay = 12
                        ),
                        AccountEntity(
                            id = 5L,
                            institution = Institution.PICPAY,
                            name = "PicPay",
                            type = AccountType.CHECKING,
                            balance = 0.0, creditLimit = 0.0, currentInvoice = 0.0,
                            closingDay = 1,
                            dueDay = 8
                        ),
                        AccountEntity(
                            id = 6L,
                            institution = Institution.CAJU,
                            name = "Caju Benefícios",
                            type = AccountType.BENEFIT_CARD,
                            balance = 0.0, creditLimit = 0.0, currentInvoice = 0.0,
                            closingDay = 1,
                            dueDay = 1
                        )
                    )
                )
            }
            }
            // This runs on every seeding call, not only on the first one, so categories are
            // repaired even when accounts already existed.
            ensureDefaultCategoriesAndSubcategories(dao)
        }

        /**
         * Única fonte de verdade para categorias/subcategorias de instalação e reparo (destrutiva).
         * Cria faltantes, normaliza legados e adiciona subcategorias ausentes por nome.
         */
        suspend fun ensureDefaultCategoriesAndSubcategories(dao: DespesasDao): Unit = seedMutex.withLock {
            // Subcategories are read once and never reloaded, because renaming a category does not
            // change its id and the filter below matches on categoryId.
            val existingCategories = dao.getCategoriesList().toMutableList()
            val existingSubcategories = dao.getSubcategoriesList().toMutableList()

            // Normaliza nomes legados antes de mesclar padrões
            existingCategories.forEach { category ->
                val mapped = ExpenseTaxonomy.mapLegacyType(category.name)
                // Only renamed rows are written. The icon and colour are taken again from the new
                // name, so a legacy category takes on the canonical look.
                if (mapped != category.name) {
                    dao.updateCategory(
                        category.copy(
                            name = mapped,
                            iconName = ExpenseTaxonomy.iconFor(mapped),
                            colorHex = ExpenseTaxonomy.colorFor(mapped)
                        )
                    )
                }
            }
            // The in-memory list still holds the old names, so it is reloaded to let the name
            // matching below see the renamed rows.
            existingCategories.clear()
            existingCategories.addAll(dao.getCategoriesList())

            // Each spec's position in the default list becomes the orderIndex of a newly created
            // category. Existing categories keep their own order, icon and colour.
            ExpenseTaxonomy.defaultCategorySpecs.forEachIndexed { index, spec ->
                val existing = existingCategories.firstOrNull { it.name.equals(spec.name, ignoreCase = true) }
                // Matching ignores case, so "alimentação" satisfies the spec "Alimentação". If
                // several rows share a name, the first one in the list is used.
                val category = existing ?: run {
                    // Only the category named exactly "Alimentação" is created as a benefit
                    // category; every other default starts with isBenefitCategory false and a zero
                    // monthly limit.
                    val created = CategoryEntity(
                        id = 0L,
                        name = spec.name,
                        iconName = spec.iconName,
                        colorHex = spec.colorHex,
                        monthlyLimit = 0.0, alertThresholdPercent = 80, isBenefitCategory = spec.name == "Alimentação",
                        isCustom = false,
                        isHidden = false,
                        orderIndex = index
                    )
                    val newId = dao.insertCategory(created)
                    // The returned row id replaces the placeholder 0, so the subcategories below
                    // attach to the real row. The copy is also added to the list so that a later
                    // spec with the same name reuses it instead of inserting another.
                    created.copy(id = newId).also { existingCategories.add(it) }
                }

                val catId = category.id
                val existingSubs = existingSubcategories.filter { it.categoryId == catId }
                // A missing subcategory gets its index within the spec list, not a slot after the
                // existing ones. For example, with a spec of A, B, C and an existing "b", A is
                // inserted with 0 and C with 2.
                val missingSubs = spec.subcategories.mapIndexedNotNull { subIndex, name ->
                    if (existingSubs.none { it.name.equals(name, ignoreCase = true) }) {
                        SubcategoryEntity(
                            categoryId = catId,
                            name = name,
                            isCustom = false,
                            isHidden = false,
                            orderIndex = subIndex
                        )
                    } else null
                }
                if (missingSubs.isNotEmpty()) {
                    dao.insertSubcategories(missingSubs)
                    // The new entries are added to the list only for later name checks by
                    // categoryId, so their in-memory ids are never read.
                    existingSubcategories.addAll(missingSubs)
                }
            }
        }
    }
}
