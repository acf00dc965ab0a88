/*
 * Saves single mood samples and reads them back by a timestamp window in epoch milliseconds; the
 * table offers no partial delete, only a full clear.
 */
package com.garverex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garverex.app.data.local.entity.MoodEntryEntity

@Dao
interface MoodDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MoodEntryEntity)

    /**
     * Both bounds are inclusive and the results come back oldest first.
     */
    @Query("SELECT * FROM mood_entries WHERE sampled_at_epoch_millis BETWEEN :startEpochMillis AND :endEpochMillis ORDER BY sampled_at_epoch_millis")
    suspend fun getBetween(startEpochMillis: Long, endEpochMillis: Long): List<MoodEntryEntity>

    @Query("DELETE FROM mood_entries")
    suspend fun clearAll()
}
