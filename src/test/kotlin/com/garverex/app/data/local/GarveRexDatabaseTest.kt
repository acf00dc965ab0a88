package com.garverex.app.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.data.local.entity.MoodEntryEntity
import com.garverex.app.data.local.entity.TrendEntity
import com.garverex.app.data.mapper.toDomain
import com.garverex.app.data.mapper.toEntity
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GarveRexDatabaseTest {
    /**
     * Kept in memory, so each test instance starts empty; main-thread queries are allowed because
     * runBlocking runs the suspend DAO calls on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(),
        GarveRexDatabase::class.java,
    ).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun trendMoodAndSourceLogDaosStoreAndRead() = runBlocking {
        db.trendDao().upsertAll(
            listOf(
                TrendEntity("a", "crs", "2024-05-01", 1_000L, 70.0, "May 1"),
                TrendEntity("b", "crs", "2024-05-02", 2_000L, 75.0, "May 2"),
                TrendEntity("c", "hrv", "2024-05-02", 2_000L, 40.0, "May 2"),
            ),
        )
        // Only "a" matches: "b" at 2,000 is past the 1,500 end and "c" is another metric; its 70.0
        // reads back as 70f.
        assertEquals(listOf(70f), db.trendDao().getMetric("crs", 0L, 1_500L).map { it.toDomain().value })

        db.moodDao().upsert(MoodEntryEntity("2024-05-01", 1_000L, "calm", 60, 55, 50))
        db.moodDao().upsert(MoodEntryEntity("2024-05-03", 3_000L, "tired", 40, 30, 45))
        // The entry at 3,000 falls outside 0 to 2,000.
        assertEquals(listOf(1_000L), db.moodDao().getBetween(0L, 2_000L).map { it.toDomain().epochMillis })

        val light = DataSourceStatus(DataSourceType.LIGHT_SENSOR, true, true, 5_000L, 20, "ok")
        val fitbit = DataSourceStatus(DataSourceType.FITBIT, false, false, null, 0, "off")
        // FITBIT is inserted first but LIGHT_SENSOR is expected first, so the order comes from the
        // DAO's query; the null sync time must also survive the round trip.
        db.sourceLogDao().upsertAll(listOf(fitbit.toEntity(), light.toEntity()))
        assertEquals(listOf(light, fitbit), db.sourceLogDao().observeAll().first().map { it.toDomain() })
    }
}
