/*
 * Collects ambient light readings into hourly buckets over a rolling seven-day window, keyed by
 * epoch hour and stored as JSON in shared preferences, and turns them into exposure metrics, a
 * score and a status. Each public getter first calls ensureMonitoring, which registers or removes
 * the light, proximity and accelerometer listeners to match the enabled flag, so the sensors run
 * only while callers pass enabled as true. Proximity and accelerometer events only set flags that
 * mark later light samples as covered, while light events are throttled and added to the current
 * bucket. Bucket state is read and written in synchronized methods, and buckets are flushed after
 * enough events or a minute, and always when the listeners are removed.
 */
package com.garverex.app.data.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread

import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.ln

import org.json.JSONObject

class AndroidLightSensorDataSource(
    context: Context
) : LightSensorDataSource {

    /**
     * Only the application context is kept, so the instance does not hold on to the caller's
     * Context.
     */
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Each of these lookups is null on a device without that sensor, and every registration checks
     * for that first.
     */
    private val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
    private val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    private val accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val sharedPreferences = appContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )
    /**
     * Listener callbacks arrive on this thread's looper rather than the main thread, so recordLux
     * runs here and synchronizes with callers.
     */
    private val sensorThread = HandlerThread("GarveRexLightSensor").apply { start() }
    private val sensorHandler = Handler(sensorThread.looper)
    /**
     * Property initializers run in order, so sharedPreferences is already set when loadBuckets
     * reads it here.
     */
    private val hourlyBuckets = loadBuckets()
    /**
     * A stored 0 means no reading yet and becomes null.
     */
    private var lastLightEpochMillis = sharedPreferences
        .getLong(KEY_LAST_LIGHT_EPOCH_MILLIS, 0L)
        .takeIf { it > 0L }
    private var monitoringEnabled = false
    private var lastErrorMessage: String? = null
    private var lightListenerRegistered = false
    private var proximityListenerRegistered = false
    private var accelerometerListenerRegistered = false
    /**
     * Starting at 0 means the first recorded sample is far more than 60 seconds past it, so that
     * sample triggers a persist.
     */
    private var lastPersistAt = 0L
    private var dirtyEventCount = 0
    private var proximityCovered = false
    private var screenSideDown = false
    /**
     * Starting at 0 means the first light event always passes the 15-second throttle.
     */
    private var lastProcessedAt = 0L

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    // A strongly negative z axis means the screen faces the ground.
                    val zAxis = event.values.getOrNull(2) ?: return
                    // With gravity near 9.81 m/s², a flat face-down phone reads about -9.8, past
                    // the -7 cutoff.
                    screenSideDown = zAxis < -SCREEN_DOWN_Z_THRESHOLD
                }
                Sensor.TYPE_PROXIMITY -> {
                    val distance = event.values.firstOrNull() ?: return
                    val maximumRange = proximitySensor?.maximumRange ?: return
                    // Any distance below the sensor's maximum range counts as covered, which also
                    // fits sensors that report only near or far, with far equal to the maximum.
                    proximityCovered = distance < maximumRange
                }
                Sensor.TYPE_LIGHT -> {
                    val lux = event.values.firstOrNull() ?: return
                    recordLux(lux.toDouble())
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    override fun getLightExposureScore(
        enabled: Boolean,
        wakeTime: LocalTime?
    ): Double? {
        return getLightExposureMetrics(
            enabled = enabled,
            wakeTime = wakeTime
        )?.totalScore
    }

    override fun getLightExposureMetrics(
        enabled: Boolean,
        wakeTime: LocalTime?
    ): LightExposureMetrics? {
        // Called for its side effect: true starts the listeners and false stops them and flushes
        // buckets.
        ensureMonitoring(enabled)
        // A recorded monitoring error suppresses metrics here, although getStatus still computes
        // them.
        return if (!enabled || lastErrorMessage != null) {
            null
        } else {
            computeCurrentLightExposureMetrics(wakeTime)
        }
    }

    override fun getStatus(enabled: Boolean): DataSourceStatus {
        ensureMonitoring(enabled)
        val sensorAvailable = lightSensor != null
        // Metrics are computed without a wake time and even when an error is recorded; the error
        // shows only in the message.
        val currentMetrics = if (enabled) {
            computeCurrentLightExposureMetrics(null)
        } else {
            null
        }
        val currentScore = currentMetrics?.totalScore

        // The first matching branch wins, so disabled, missing sensor and error outrank
        // confidence; for example confidence 50 with a working sensor gives the partial-confidence
        // message.
        val statusMessage = when {
            !enabled -> "Light sensor disabled in GarveRex."
            !sensorAvailable -> "Ambient light sensor is unavailable on this device."
            lastErrorMessage != null -> lastErrorMessage.orEmpty()
            currentMetrics != null && currentMetrics.confidenceScore < 45.0 -> "Ambient light sensor is active, but light confidence is low because coverage looks sparse or covered."
            currentMetrics != null && currentMetrics.confidenceScore < 70.0 -> "Ambient light sensor is active with partial confidence. Keep the phone uncovered in usual lighting when possible."
            currentScore != null && lastLightEpochMillis != null -> "Ambient light sensor is collecting real device light timing with local clock windows."
            currentScore != null -> "Ambient light sensor is active."
            else -> "Ambient light sensor is active. Keep GarveRex open in your usual lighting for a few minutes to calibrate."
        }

        return DataSourceStatus(
            type = DataSourceType.LIGHT_SENSOR,
            enabled = enabled,
            available = sensorAvailable,
            lastSyncEpochMillis = lastLightEpochMillis.takeIf { enabled },
            qualityContribution = if (enabled) computeQualityContribution(currentMetrics) else 0,
            detail = statusMessage
        )
    }

    @Synchronized
    private fun ensureMonitoring(featureEnabled: Boolean) {
        if (!featureEnabled) {
            // The error is cleared, so enabling again later retries registration.
            monitoringEnabled = false
            lastErrorMessage = null
            unregisterSensorListeners()
            return
        }

        // Exceptions from registration are caught and passed to handleMonitoringFailure, which
        // records the message and stops the listeners.
        runCatching {
            if (!monitoringEnabled) {
                monitoringEnabled = true
            }
            registerSensorListeners()
            // If registerListener returned false, an earlier error message is left as it was.
            if (lightListenerRegistered || lightSensor == null) {
                lastErrorMessage = null
            }
        }.onFailure { throwable ->
            handleMonitoringFailure(
                publicMessage = "GarveRex could not start the light sensor on this device just now.",
                throwable = throwable
            )
        }
    }

    @Synchronized
    private fun registerSensorListeners() {
        // The flags stop a sensor from being registered twice, and a registration that returned
        // false is retried on the next call.
        if (!lightListenerRegistered && lightSensor != null) {
            lightListenerRegistered = sensorManager.registerListener(
                sensorListener,
                lightSensor,
                SensorManager.SENSOR_DELAY_NORMAL,
                sensorHandler
            )
        }
        if (!proximityListenerRegistered && proximitySensor != null) {
            proximityListenerRegistered = sensorManager.registerListener(
                sensorListener,
                proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL,
                sensorHandler
            )
        }
        if (!accelerometerListenerRegistered && accelerometerSensor != null) {
            accelerometerListenerRegistered = sensorManager.registerListener(
                sensorListener,
                accelerometerSensor,
                SensorManager.SENSOR_DELAY_NORMAL,
                sensorHandler
            )
        }
    }

    @Synchronized
    private fun unregisterSensorListeners() {
        runCatching {
            if (lightListenerRegistered || proximityListenerRegistered || accelerometerListenerRegistered) {
                // One call without a sensor argument removes this listener from all three sensors.
                sensorManager.unregisterListener(sensorListener)
            }
        }
        lightListenerRegistered = false
        proximityListenerRegistered = false
        accelerometerListenerRegistered = false
        // The flags are reset so a stale covered or face-down state does not mark samples after
        // listening resumes.
        proximityCovered = false
        screenSideDown = false
        runCatching {
            // Forced, so stopping writes the buckets even when no new events are pending.
            persistBuckets(force = true)
        }
    }

    @Synchronized
    private fun recordLux(lux: Double, eventAtEpochMillis: Long = System.currentTimeMillis()) {
        // Events still queued on the sensor thread after monitoring stops are dropped here.
        if (!monitoringEnabled || lightSensor == null) {
            return
        }

        // Keeps at most one sample per 15 seconds: after one processed at 0, an event at 10,000 is
        // dropped and one at 15,000 is kept; if the clock moves backward the difference is
        // negative and events are dropped.
        if ((eventAtEpochMillis - lastProcessedAt) < SENSOR_SAMPLE_INTERVAL_MS) {
            return
        }
        lastProcessedAt = eventAtEpochMillis

        // Integer division keys buckets by UTC epoch hour, while the local date and hour are
        // stored next to it for the system time zone.
        val epochHour = eventAtEpochMillis / ONE_HOUR_MILLIS
        val bucket = hourlyBuckets.getOrPut(epochHour) { LightBucket() }
        // The log compresses the range: 0 lux adds 0 and 999 lux adds ln 1000, about 6.91;
        // negative readings are clamped, so the argument is at least 1.
        bucket.totalLogLux += ln(1.0 + lux.coerceAtLeast(0.0))
        bucket.sampleCount++
        if (isUsableLightSample(lux)) {
            bucket.usableLogLux += ln(1.0 + lux.coerceAtLeast(0.0))
            bucket.usableSampleCount++
        } else {
            bucket.coveredSampleCount++
        }
        val localTime = Instant.ofEpochMilli(eventAtEpochMillis).atZone(ZoneId.systemDefault())
        // Each sample overwrites these, so the bucket carries the local time of its latest sample.
        bucket.localDateEpochDay = localTime.toLocalDate().toEpochDay()
        bucket.localHour = localTime.hour

        lastLightEpochMillis = eventAtEpochMillis
        dirtyEventCount++
        pruneBuckets(eventAtEpochMillis)
        // Flushes once 8 events have built up or 60 seconds have passed since the last write.
        if (dirtyEventCount >= PERSIST_AFTER_EVENT_COUNT || (eventAtEpochMillis - lastPersistAt) >= PERSIST_INTERVAL_MILLIS) {
            persistBuckets(force = false)
        }
    }

    private fun isUsableLightSample(lux: Double): Boolean {
        if (proximityCovered) {
            return false
        }
        // Face-down only rejects dim readings; 5 lux or more still counts as usable.
        if (screenSideDown && lux < FACE_DOWN_LOW_LUX_THRESHOLD) {
            return false
        }
        return true
    }

    @Synchronized
    private fun computeCurrentLightExposureMetrics(targetWakeTime: LocalTime?): LightExposureMetrics? {
        // Old buckets are pruned first so the metrics only see the last seven days.
        pruneBuckets(System.currentTimeMillis())
        return computeLightExposureMetrics(
            hourlyBuckets = hourlyBuckets,
            nowEpochMillis = System.currentTimeMillis(),
            zoneId = ZoneId.systemDefault(),
            wakeTime = targetWakeTime
        )
    }

    private fun computeQualityContribution(metrics: LightExposureMetrics?): Int {
        if (metrics == null) {
            // Metrics are missing but history exists, so the minimum of 3 is still given.
            return if (hourlyBuckets.isEmpty()) 0 else 3
        }

        // Usable hours are capped at 8 before scoring.
        val usableHours = hourlyBuckets.values.count { usableSamples(it) > 0 }.coerceAtMost(8)
        // Extra credit when a light reading arrived within the last six hours.
        val freshnessBonus = if (
            lastLightEpochMillis != null && (System.currentTimeMillis() - lastLightEpochMillis!!) <= 21_600_000L
        ) {
            4
        } else {
            0
        }
        // Confidence 0 gives factor 0.55 and 100 gives about 1.0; for example 8 usable hours, fresh
        // data and confidence 100 give (3+8+4)*1.005 = 15.
        val confidenceFactor = 0.55 + (metrics.confidenceScore / 220.0)
        val raw = (3 + usableHours + freshnessBonus) * confidenceFactor
        // Truncates and then clamps; for example 8 usable hours, fresh data and confidence 0 give
        // 15 * 0.55 = 8.25, which becomes 8.
        return raw.toInt().coerceIn(3, 18)
    }

    @Synchronized
    private fun loadBuckets(): MutableMap<Long, LightBucket> {
        // A missing key becomes an empty string and so an empty map.
        val rawJson = sharedPreferences.getString(KEY_HOURLY_BUCKETS_JSON, null).orEmpty()
        if (rawJson.isBlank()) {
            return mutableMapOf()
        }

        // Any parse failure, including a non-numeric key in toLong, discards the whole history
        // rather than keeping part of it.
        return runCatching {
            val jsonObject = JSONObject(rawJson)
            mutableMapOf<Long, LightBucket>().apply {
                jsonObject.keys().forEach { key ->
                    val bucketJson = jsonObject.optJSONObject(key) ?: return@forEach
                    put(
                        key.toLong(),
                        LightBucket(
                            totalLogLux = bucketJson.optDouble("sum", 0.0),
                            sampleCount = bucketJson.optInt("count", 0),
                            usableLogLux = bucketJson.optDouble("usableSum", 0.0),
                            usableSampleCount = bucketJson.optInt("usableCount", 0),
                            coveredSampleCount = bucketJson.optInt("coveredCount", 0),
                            localDateEpochDay = if (bucketJson.has("localDateEpochDay")) bucketJson.optLong("localDateEpochDay") else null,
                            localHour = if (bucketJson.has("localHour")) {
                                // A stored hour outside 0 to 23 becomes null.
                                bucketJson.optInt("localHour").takeIf { it in 0..23 }
                            } else {
                                null
                            }
                        )
                    )
                }
            }
        }.getOrDefault(mutableMapOf())
    }

    @Synchronized
    private fun persistBuckets(force: Boolean) {
        // A normal call with no new events skips the write.
        if (!force && dirtyEventCount <= 0) {
            return
        }
        pruneBuckets(System.currentTimeMillis())
        val jsonObject = JSONObject()
        // Sorting gives the stored JSON a stable key order.
        hourlyBuckets
            .toSortedMap()
            .forEach { (key, value) ->
                jsonObject.put(
                    key.toString(),
                    JSONObject().apply {
                        put("sum", value.totalLogLux)
                        put("count", value.sampleCount)
                        put("usableSum", value.usableLogLux)
                        put("usableCount", value.usableSampleCount)
                        put("coveredCount", value.coveredSampleCount)
                        value.localDateEpochDay?.let { put("localDateEpochDay", it) }
                        value.localHour?.let { put("localHour", it) }
                    }
                )
            }

        sharedPreferences.edit()
            .putString(KEY_HOURLY_BUCKETS_JSON, jsonObject.toString())
            .putLong(KEY_LAST_LIGHT_EPOCH_MILLIS, lastLightEpochMillis ?: 0L)
            .apply()
        dirtyEventCount = 0
        lastPersistAt = System.currentTimeMillis()
    }

    @Synchronized
    private fun handleMonitoringFailure(publicMessage: String, throwable: Throwable) {
        monitoringEnabled = false
        // Only the exception's class name is added to the shown message.
        lastErrorMessage = "$publicMessage (${throwable.javaClass.simpleName})"
        // Removing the listeners also forces a final persist of the buckets.
        unregisterSensorListeners()
    }

    @Synchronized
    private fun pruneBuckets(nowEpochMillis: Long) {
        // Seven days is 168 hours: at now exactly at hour 200 the cutoff is hour 32, so bucket 31
        // is removed.
        val earliestBucketToKeep = (nowEpochMillis - HISTORY_WINDOW_MILLIS) / ONE_HOUR_MILLIS
        hourlyBuckets.keys.removeAll { it < earliestBucketToKeep }
    }

    private companion object {
        const val PREFERENCES_NAME = "garverex_light_sensor"
        const val KEY_HOURLY_BUCKETS_JSON = "hourly_light_buckets_json"
        const val KEY_LAST_LIGHT_EPOCH_MILLIS = "last_light_epoch_millis"
        const val ONE_HOUR_MILLIS = 60L * 60L * 1000L
        const val HISTORY_WINDOW_MILLIS = 7L * 24L * 60L * 60L * 1000L
        /**
         * Minimum gap between processed light samples.
         */
        const val SENSOR_SAMPLE_INTERVAL_MS = 15_000L
        const val PERSIST_AFTER_EVENT_COUNT = 8
        const val PERSIST_INTERVAL_MILLIS = 60_000L
        const val FACE_DOWN_LOW_LUX_THRESHOLD = 5.0
        /**
         * In m/s², compared against the negative z axis.
         */
        const val SCREEN_DOWN_Z_THRESHOLD = 7.0f
    }
}
