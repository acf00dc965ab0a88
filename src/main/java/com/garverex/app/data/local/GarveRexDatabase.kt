/*
 * Declares the Room database that holds five tables, one for each entity class listed in the
 * annotation, and exposes one DAO accessor per table. Room generates the implementation, so
 * callers get DAOs from a built database instance rather than constructing them.
 */
package com.garverex.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.garverex.app.data.local.dao.DailyInputsDao
import com.garverex.app.data.local.dao.DailySummaryDao
import com.garverex.app.data.local.dao.MoodDao
import com.garverex.app.data.local.dao.SourceLogDao
import com.garverex.app.data.local.dao.TrendDao
import com.garverex.app.data.local.entity.DailyInputsEntity
import com.garverex.app.data.local.entity.DailySummarySnapshotEntity
import com.garverex.app.data.local.entity.MoodEntryEntity
import com.garverex.app.data.local.entity.SourceLogEntity
import com.garverex.app.data.local.entity.TrendEntity

/**
 * The schema is at version 1 and exportSchema is false, so no schema file is written; if an
 * entity's columns change, the version must rise, or Room rejects an existing database file whose
 * schema no longer matches.
 */
@Database(
    entities = [
        DailySummarySnapshotEntity::class,
        DailyInputsEntity::class,
        TrendEntity::class,
        MoodEntryEntity::class,
        SourceLogEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class GarveRexDatabase : RoomDatabase() {
    abstract fun dailySummaryDao(): DailySummaryDao
    abstract fun dailyInputsDao(): DailyInputsDao
    abstract fun trendDao(): TrendDao
    abstract fun moodDao(): MoodDao
    abstract fun sourceLogDao(): SourceLogDao
}
