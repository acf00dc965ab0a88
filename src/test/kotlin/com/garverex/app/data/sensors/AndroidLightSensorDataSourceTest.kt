/*
 * Drives AndroidLightSensorDataSource through Robolectric's shadow SensorManager. setUp registers
 * a light sensor and seeds the hourly bucket store in SharedPreferences. The tests then send
 * sensor events and check metrics, status, the repository's observed rhythm input, and the buckets
 * written back. The second test also checks that getStatus with enabled false leaves no listener
 * registered.
 */
package com.garverex.app.data.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.GarveRexApplication
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.NormalisedRhythmInput
import com.garverex.app.waitFor
import java.time.Duration
import kotlin.math.ln
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AndroidLightSensorDataSourceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Registered in setUp so that the source finds a light sensor.
     */
    private val lightSensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
    /**
     * The preference file whose "hourly_light_buckets_json" entry the source reads and writes, as
     * the second test's read-back shows.
     */
    private val preferences = context.getSharedPreferences("garverex_light_sensor", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        shadowOf(sensorManager).addSensor(lightSensor)
        // Three readings of 500 lux stored an hour ago: one short of what the scoring needs.
        val logLux = 3 * ln(501.0)
        // Sums hold ln(lux + 1) per reading: three readings of 500 lux give 3 × ln 501, all usable
        // and none covered.
        val bucket = JSONObject().put("sum", logLux).put("count", 3)
            .put("usableSum", logLux).put("usableCount", 3).put("coveredCount", 0)
        // Buckets are keyed by whole hours since the epoch (milliseconds / 3,600,000), so minus
        // one is the previous hour.
        val lastHour = System.currentTimeMillis() / 3_600_000L - 1
        // commit writes synchronously, so the bucket is stored before the source is built.
        preferences.edit()
            .putString("hourly_light_buckets_json", JSONObject().put(lastHour.toString(), bucket).toString())
            .commit()
    }

    /**
     * Each event carries one value and a fixed timestamp; the freshness check uses the wall clock
     * instead.
     */
    private fun send(sensor: Sensor, value: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).setTimestamp(1L).build()
        )
    }

    @Test
    fun lightReadingReachesMetricsStatusAndTheObservedRhythmInput() {
        val source = AndroidLightSensorDataSource(context)
        // Before any live reading the seeded hour has too few readings, so there are no metrics.
        assertNull(source.getLightExposureMetrics(enabled = true))
        // The repository's rhythm input, kept observed as the Dashboard does.
        var observed: NormalisedRhythmInput? = null
        // Keeps the flow collected on the main looper for the whole test.
        val collector = CoroutineScope(Dispatchers.Main).launch {
            (context as GarveRexApplication).appContainer.repository.observeNormalisedRhythmInput().collect { observed = it }
        }
        waitFor("the first rhythm input") { observed != null }
        assertNull(observed!!.lightExposureScore)

        // Taken before the send, so the reported sync time must be at or after it.
        val sentAt = System.currentTimeMillis()
        send(lightSensor, 500f)

        // The live reading is the fourth in the store, enough for metrics.
        val metrics = source.getLightExposureMetrics(enabled = true)
        assertNotNull(metrics)
        val status = source.getStatus(enabled = true)
        assertEquals(DataSourceType.LIGHT_SENSOR, status.type)
        assertTrue(status.available)
        assertTrue(status.lastSyncEpochMillis!! >= sentAt)
        assertTrue(status.qualityContribution >= 3)
        // The single score equals the metrics total.
        assertEquals(metrics!!.totalScore, source.getLightExposureScore(enabled = true)!!, 0.0)
        // It reaches the observed input by the source's next 15 s sample, with no new subscription.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // The idleFor above moves the main looper 15 seconds ahead, so the source's periodic
        // sample runs and the collector receives it.
        waitFor("the reading in the observed input") { observed?.lightExposureScore != null }
        // Stops the collector so it does not outlive the test.
        collector.cancel()
    }

    @Test
    fun readingWhileProximityIsNearIsStoredAsCoveredAndDisablingStopsListening() {
        val proximitySensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        // With a maximum range of 5, a reading of 0 means near.
        shadowOf(proximitySensor).setMaximumRange(5f)
        shadowOf(sensorManager).addSensor(proximitySensor)
        val source = AndroidLightSensorDataSource(context)
        // Enabling first registers the listeners that the sends below reach.
        source.getStatus(enabled = true)

        send(proximitySensor, 0f)
        send(lightSensor, 500f)
        val disabled = source.getStatus(enabled = false)

        assertFalse(disabled.enabled)
        assertEquals(0, disabled.qualityContribution)
        // Disabling unregisters every listener.
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
        val stored = JSONObject(preferences.getString("hourly_light_buckets_json", null)!!)
        // The live reading lands in the current hour's bucket, counted as covered and not usable.
        val currentHour = stored.getJSONObject((System.currentTimeMillis() / 3_600_000L).toString())
        assertEquals(1, currentHour.getInt("coveredCount"))
        assertEquals(0, currentHour.getInt("usableCount"))
    }
}
