/*
 * Keeps source log rows and streams the whole table, newest recorded first, as a Flow that emits
 * again after every write or clear.
 */
package com.garverex.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.garverex.app.data.local.entity.SourceLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SourceLogDao {
    /**
     * The whole list is written with REPLACE, so rows whose key already exists are overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(entities: List<SourceLogEntity>)

    @Query("SELECT * FROM source_logs ORDER BY recorded_at_epoch_millis DESC")
    fun observeAll(): Flow<List<SourceLogEntity>>

    @Query("DELETE FROM source_logs")
    suspend fun clearAll()
}
