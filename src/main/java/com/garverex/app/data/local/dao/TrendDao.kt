/*
 * Stores trend points for many metrics in one table, keyed by a metric string, and reads back a
 * single metric's points over a time window.
 */
package com.garverex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garverex.app.data.local.entity.TrendEntity

@Dao
interface TrendDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<TrendEntity>)

    /**
     * The millisecond bounds are inclusive and the results are sorted oldest first; a metric key
     * with no rows returns an empty list.
     */
    @Query("SELECT * FROM trends WHERE metric_key = :metricKey AND date_epoch_millis BETWEEN :startEpochMillis AND :endEpochMillis ORDER BY date_epoch_millis")
    suspend fun getMetric(metricKey: String, startEpochMillis: Long, endEpochMillis: Long): List<TrendEntity>

    @Query("DELETE FROM trends")
    suspend fun clearAll()
}
