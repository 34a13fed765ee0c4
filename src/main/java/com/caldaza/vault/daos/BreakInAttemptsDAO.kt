/*
 * Room queries for break-in attempt rows: an observed newest-first list, a one-shot list of rows
 * not yet encrypted, an observed count of rows with notified = 0, and batch insert, update and
 * delete.
 */
package com.caldaza.vault.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.caldaza.vault.entities.BreakInAttemptEntity

@Dao
interface BreakInAttemptsDAO {
    /**
     * getUnencrypted is the same query limited to rows not yet encrypted; this one is observed,
     * that one runs synchronously.
     */
    @Query("SELECT * FROM break_in_attempts ORDER BY date_created DESC")
    fun getAll(): LiveData<List<BreakInAttemptEntity>>

    @Query("SELECT * FROM break_in_attempts WHERE encrypted = 0 ORDER BY date_created DESC")
    fun getUnencrypted(): List<BreakInAttemptEntity>

    @Query("SELECT COUNT(*) FROM break_in_attempts WHERE notified = 0")
    fun checkForNotifications(): LiveData<Int>

    @Insert
    fun insert(bia: ArrayList<BreakInAttemptEntity>)

    /**
     * There is no WHERE clause, so every row gets the given value; with the default 1,
     * checkForNotifications re-emits 0.
     */
    @Query("UPDATE break_in_attempts SET notified = :notified")
    fun clearNotifications(notified: Long = 1)

    @Update
    fun update(bia: ArrayList<BreakInAttemptEntity>)

    @Delete
    fun delete(bia: ArrayList<BreakInAttemptEntity>)
}
