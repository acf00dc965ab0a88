/*
 * Stores one row of self-reported daily inputs per date string; because rows are keyed and ordered
 * by that text, range reads and cutoff deletes are only chronological if dates sort correctly as
 * strings.
 */
package com.garverex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garverex.app.data.local.entity.DailyInputsEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DailyInputsDao {
    /**
     * REPLACE makes this an upsert on the date key, so a second save for the same day overwrites
     * the first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DailyInputsEntity)

    @Query("SELECT * FROM daily_inputs WHERE date BETWEEN :startDate AND :endDate ORDER BY date")
    suspend fun getBetween(startDate: String, endDate: String): List<DailyInputsEntity>

    @Query("SELECT * FROM daily_inputs ORDER BY date DESC LIMIT 1")
    fun observeLatest(): Flow<DailyInputsEntity?>

    /**
     * The strict less-than keeps the row dated exactly cutoffDate.
     */
    @Query("DELETE FROM daily_inputs WHERE date < :cutoffDate")
    suspend fun deleteBefore(cutoffDate: String)

    @Query("DELETE FROM daily_inputs")
    suspend fun clearAll()
}
