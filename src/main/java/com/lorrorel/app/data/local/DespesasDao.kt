/*
 * Room data access for four tables: accounts, categories, subcategories and transactions. Each
 * table has a Flow query and a suspend list query with the same ORDER BY, so a one-off read
 * matches what the observed stream shows. Room re-emits the Flows whenever their table changes.
 * Single inserts return the new row id. The bulk inserts for categories, subcategories and
 * transactions use the default ABORT strategy, so an id that already exists makes the call fail,
 * unlike insertAccounts.
 */
package com.lorrorel.app.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lorrorel.app.data.model.AccountEntity
import com.lorrorel.app.data.model.CategoryEntity
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.SubcategoryEntity
import com.lorrorel.app.data.model.TransactionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DespesasDao {
    @Query("SELECT * FROM accounts ORDER BY id")
    fun observeAccounts(): Flow<List<AccountEntity>>

    @Query("SELECT * FROM categories ORDER BY orderIndex, name")
    fun observeCategories(): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM subcategories ORDER BY categoryId, orderIndex, name")
    fun observeSubcategories(): Flow<List<SubcategoryEntity>>

    /**
     * Newest first. Rows with the same timestamp are ordered by descending id, so the later insert
     * comes first.
     */
    @Query("SELECT * FROM transactions ORDER BY timestamp DESC, id DESC")
    fun observeTransactions(): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM accounts ORDER BY id")
    suspend fun getAccountsList(): List<AccountEntity>

    @Query("SELECT * FROM categories ORDER BY orderIndex, name")
    suspend fun getCategoriesList(): List<CategoryEntity>

    @Query("SELECT * FROM subcategories ORDER BY categoryId, orderIndex, name")
    suspend fun getSubcategoriesList(): List<SubcategoryEntity>

    @Query("SELECT * FROM transactions ORDER BY timestamp DESC, id DESC")
    suspend fun getTransactionsList(): List<TransactionEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM accounts WHERE id = :id")
    suspend fun getAccountById(id: Long): AccountEntity?

    // The lowest id wins when several accounts share an institution.
    @Query("SELECT * FROM accounts WHERE institution = :institution ORDER BY id LIMIT 1")
    suspend fun getAccountByInstitution(institution: Institution): AccountEntity?

    @Insert
    suspend fun insertAccount(account: AccountEntity): Long

    // Rows keep their ids (seed, reset, backup restore), so an existing id is replaced.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAccounts(accounts: List<AccountEntity>)

    /**
     * Matches the row by primary key. An entity whose id is not in the table changes nothing.
     */
    @Update
    suspend fun updateAccount(account: AccountEntity)

    /**
     * Deletes by primary key only; the entity's other fields are not compared.
     */
    @Delete
    suspend fun deleteAccount(account: AccountEntity)

    @Query("DELETE FROM accounts")
    suspend fun deleteAllAccounts()

    @Insert
    suspend fun insertCategory(category: CategoryEntity): Long

    /**
     * Room runs a list insert in one transaction, so one conflicting row aborts the whole batch.
     */
    @Insert
    suspend fun insertCategories(categories: List<CategoryEntity>)

    @Update
    suspend fun updateCategory(category: CategoryEntity)

    @Delete
    suspend fun deleteCategory(category: CategoryEntity)

    @Query("DELETE FROM categories")
    suspend fun deleteAllCategories()

    @Insert
    suspend fun insertSubcategory(subcategory: SubcategoryEntity): Long

    @Insert
    suspend fun insertSubcategories(subcategories: List<SubcategoryEntity>)

    @Update
    suspend fun updateSubcategory(subcategory: SubcategoryEntity)

    @Delete
    suspend fun deleteSubcategory(subcategory: SubcategoryEntity)

    /**
     * Removes every subcategory of one category; the category row itself is left in place.
     */
    @Query("DELETE FROM subcategories WHERE categoryId = :categoryId")
    suspend fun deleteSubcategoriesByCategoryId(categoryId: Long)

    @Query("DELETE FROM subcategories")
    suspend fun deleteAllSubcategories()

    @Insert
    suspend fun insertTransaction(transaction: TransactionEntity): Long

    @Insert
    suspend fun insertTransactions(transactions: List<TransactionEntity>)

    @Update
    suspend fun updateTransaction(transaction: TransactionEntity)

    @Delete
    suspend fun deleteTransaction(transaction: TransactionEntity)

    @Query("DELETE FROM transactions WHERE id IN (:ids)")
    suspend fun deleteTransactionsByIds(ids: List<Long>)

    /**
     * Rows whose recurringGroupId is NULL never match, because = is never true against NULL in
     * SQL.
     */
    @Query("DELETE FROM transactions WHERE recurringGroupId = :groupId")
    suspend fun deleteTransactionsByGroupId(groupId: String)

    @Query("DELETE FROM transactions")
    suspend fun deleteAllTransactions()

    /**
     * Exact text match on the stored hash. Rows with a NULL dedupHash can never match.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM transactions WHERE dedupHash = :dedupHash)")
    suspend fun existsByDedupHash(dedupHash: String): Boolean

    /**
     * Sets only these two columns, without loading the row first. An unknown id updates nothing.
     */
    @Query("UPDATE transactions SET isPaid = :isPaid, amount = :amount WHERE id = :id")
    suspend fun setTransactionPaidWithAmount(id: Long, isPaid: Boolean, amount: Double)
}
