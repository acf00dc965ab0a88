/*
 * Persists one computed summary snapshot per date string and offers range reads, the single newest
 * row, and a Flow of the newest N rows that re-emits whenever the table changes.
 */
package com.garverex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garverex.app.data.local.entity.DailySummarySnapshotEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DailySummaryDao {
    /**
     * REPLACE overwrites any existing snapshot for the same date, so recomputing a day replaces
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DailySummarySnapshotEntity)

    @Query("SELECT * FROM daily_summary_snapshot WHERE date BETWEEN :startDate AND :endDate ORDER BY date")
    suspend fun getBetween(startDate: String, endDate: String): List<DailySummarySnapshotEntity>

    /**
     * Returns null when the table is empty; the LIMIT query below orders newest first, not
     * chronologically.
     */
    @Query("SELECT * FROM daily_summary_snapshot ORDER BY date DESC LIMIT 1")
    suspend fun getLatest(): DailySummarySnapshotEntity?

    @Query("SELECT * FROM daily_summary_snapshot ORDER BY date DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<DailySummarySnapshotEntity>>

    /**
     * Rows dated before the cutoff go, and the cutoff day itself is kept.
     */
    @Query("DELETE FROM daily_summary_snapshot WHERE date < :cutoffDate")
    suspend fun deleteBefore(cutoffDate: String)

    @Query("DELETE FROM daily_summary_snapshot")
    suspend fun clearAll()
}
