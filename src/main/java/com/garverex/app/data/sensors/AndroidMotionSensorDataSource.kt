/*
 * Collects device motion into hourly buckets over a rolling seven-day window and turns them into
 * activity metrics and a status snapshot. Callers go through getActivityMetrics,
 * getActivityTimingScore or getStatus, and each first calls ensureMonitoring, which registers or
 * tears down a sensor listener according to the enabled flag. Sensor events arrive on a dedicated
 * handler thread and become weights added by recordMotion under the key of their epoch hour. The
 * buckets are flushed to shared preferences as JSON. Mutable state is guarded by the instance
 * monitor, and state changes are republished as a MotionSensorState through a StateFlow.
 */
package com.garverex.app.data.sensors

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.MotionSensorState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class AndroidMotionSensorDataSource(
    context: Context,
) : MotionSensorDataSource {
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sharedPreferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Sensor callbacks are delivered on this background looper rather than the main thread, so
     * listener code can run concurrently with caller threads and must take the instance lock
     * before touching shared state.
     */
    private val sensorThread = HandlerThread("GarveRexMotionSensors").apply { start() }
    private val sensorHandler = Handler(sensorThread.looper)
    private val stepDetectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    private val stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Keys are epoch hours (epoch millis divided by 3,600,000) and values are accumulated motion
     * weight. Declaration order matters because the buckets must exist before _state below calls
     * buildState during construction.
     */
    private val hourlyMotionBuckets: MutableMap<Long, Double> = loadBuckets()
    /**
     * The initial state is built with enabled = false, which reads only sensors and buckets
     * declared above and not lastMotionEpochMillis, which is declared later.
     */
    private val _state = MutableStateFlow(buildState(enabled = false))
    private var monitoringEnabled: Boolean = false
    private var activeSensorMode: SensorMode = SensorMode.NONE
    /**
     * A stored 0 means no motion was ever recorded and is turned back into null here.
     */
    private var lastMotionEpochMillis: Long? = sharedPreferences.getLong(KEY_LAST_MOTION_EPOCH_MILLIS, 0L).takeIf { it > 0L }
    /**
     * Baseline for the cumulative step counter; it is null until the first reading after each
     * registration.
     */
    private var lastStepCounterValue: Float? = null
    private var lastErrorMessage: String? = null
    private var listenerRegistered: Boolean = false
    private var dirtyEventCount: Int = 0
    /**
     * Starting at 0 makes the first recorded event satisfy the 60-second interval check in
     * recordMotion, so it is persisted immediately.
     */
    private var lastPersistAt: Long = 0L
    private var lastAccelerometerProcessedAt: Long = 0L
    private var lastAccelerometerBurstAt: Long = 0L
    /**
     * Running gravity estimate for the accelerometer; all zeros marks it as not yet seeded.
     */
    private val gravity = floatArrayOf(0f, 0f, 0f)

    override fun observeState(): StateFlow<MotionSensorState> = _state.asStateFlow()

    /**
     * Returns null when disabled or while a monitoring error is set. The usingStepSensor flag
     * tells the averaging helpers whether the bucket weights came from step sensors (step counts)
     * or from the accelerometer (one per burst).
     */
    @Synchronized
    override fun getActivityMetrics(enabled: Boolean): MotionActivityMetrics? {
        ensureMonitoring(enabled)
        if (!enabled || lastErrorMessage != null) return null

        val nowEpochMillis = System.currentTimeMillis()
        return MotionActivityMetrics(
            activityTimingScore = _state.value.activityTimingScore,
            stepsCount = computeAverageDailySteps(
                hourlyBuckets = hourlyMotionBuckets,
                nowEpochMillis = nowEpochMillis,
                usingStepSensor = activeSensorMode.isStepBased,
            ),
            activityMinutes = computeAverageDailyActivityMinutes(
                hourlyBuckets = hourlyMotionBuckets,
                nowEpochMillis = nowEpochMillis,
                usingStepSensor = activeSensorMode.isStepBased,
            ),
        )
    }

    /**
     * Not synchronized itself, but it takes the lock through getActivityMetrics.
     */
    override fun getActivityTimingScore(enabled: Boolean): Double? {
        return getActivityMetrics(enabled)?.activityTimingScore
    }

    /**
     * When disabled it builds a fresh disabled state rather than reading _state, and available
     * still reports whether the hardware exists, so a UI can offer to enable the source.
     */
    override fun getStatus(enabled: Boolean): DataSourceStatus {
        ensureMonitoring(enabled)
        val state = if (enabled) _state.value else buildState(enabled = false)
        return DataSourceStatus(
            type = DataSourceType.MOTION_SENSOR,
            enabled = enabled,
            available = if (enabled) state.available else hasAnySensor(),
            lastSyncEpochMillis = if (enabled) state.lastMotionEpochMillis else null,
            qualityContribution = if (enabled) state.qualityContribution else 0,
            detail = state.detail,
        )
    }

    /**
     * Disabling clears the error so that the next enable call retries registration. Registration
     * happens only while no listener is registered, so repeated enabled calls are cheap. After a
     * failure, the next enabled call sets monitoringEnabled again and retries.
     */
    @Synchronized
    private fun ensureMonitoring(enabled: Boolean) {
        if (!enabled) {
            monitoringEnabled = false
            lastErrorMessage = null
            unregisterSensorListener()
            publishState(enabled = false)
            return
        }

        try {
            if (!monitoringEnabled) {
                monitoringEnabled = true
            }
            if (!listenerRegistered) {
                registerBestSensor()
            }
        } catch (throwable: Throwable) {
            handleMonitoringFailure(
                publicMessage = "GarveRex could not start motion sensing on this device just now.",
                throwable = throwable,
            )
        }
        // State is published even after a failure so that the error detail reaches observers.
        publishState(enabled = true)
    }

    /**
     * Sensors are preferred in this order: step detector, then step counter, then accelerometer.
     * The step sensors need Activity Recognition permission. Unregistering first resets the
     * counter baseline and prevents a second listener from being attached.
     */
    @Synchronized
    private fun registerBestSensor() {
        unregisterSensorListener()
        val canUseActivityRecognition = hasActivityRecognitionPermission()
        when {
            canUseActivityRecognition && stepDetectorSensor != null -> {
                listenerRegistered = sensorManager.registerListener(
                    sensorListener,
                    stepDetectorSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    sensorHandler,
                )
                // A failed registration leaves mode NONE and does not move on to the next sensor
                // in the order.
                activeSensorMode = if (listenerRegistered) SensorMode.STEP_DETECTOR else SensorMode.NONE
            }

            canUseActivityRecognition && stepCounterSensor != null -> {
                listenerRegistered = sensorManager.registerListener(
                    sensorListener,
                    stepCounterSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    sensorHandler,
                )
                activeSensorMode = if (listenerRegistered) SensorMode.STEP_COUNTER else SensorMode.NONE
            }

            accelerometerSensor != null -> {
                listenerRegistered = sensorManager.registerListener(
                    sensorListener,
                    accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    sensorHandler,
                )
                activeSensorMode = if (listenerRegistered) SensorMode.ACCELEROMETER else SensorMode.NONE
            }

            else -> {
                listenerRegistered = false
                activeSensorMode = SensorMode.NONE
            }
        }

        // The error is cleared only when registration succeeded or when the device has no sensor
        // at all, in which case buildState reports the device as unavailable before it checks the
        // error.
        if (listenerRegistered || !hasAnySensor()) {
            lastErrorMessage = null
        }
    }

    /**
     * Resetting the counter baseline here means the first total after a later registration only
     * seeds the baseline instead of being diffed against a stale reading. The forced persist
     * flushes buckets even when nothing is dirty.
     */
    @Synchronized
    private fun unregisterSensorListener() {
        try {
            if (listenerRegistered) {
                sensorManager.unregisterListener(sensorListener)
            }
        } catch (_: Throwable) {
            // Teardown errors are ignored.
        }
        listenerRegistered = false
        activeSensorMode = SensorMode.NONE
        lastStepCounterValue = null
        try {
            persistBuckets(force = true)
        } catch (_: Throwable) {
            // Persistence errors are ignored.
        }
    }

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_STEP_DETECTOR -> {
                    // A detector event counts as at least one step, even if the value is missing
                    // or below 1.
                    val steps = event.values.firstOrNull()?.toDouble()?.coerceAtLeast(1.0) ?: 1.0
                    recordMotion(weight = steps)
                }

                Sensor.TYPE_STEP_COUNTER -> {
                    // The step counter reports a running total since boot, so only the difference
                    // between readings is counted. The baseline is read and set under the same
                    // lock as its reset in unregisterSensorListener.
                    val counterValue = event.values.firstOrNull() ?: return
                    synchronized(this@AndroidMotionSensorDataSource) {
                        val previous = lastStepCounterValue
                        lastStepCounterValue = counterValue
                        // Returns without recording on the first reading after registration. A
                        // lower total gives delta 0 and records nothing. For example, previous
                        // 1000 and new 1012 records 12, and a single jump of 40 is capped at 24.
                        // The nested recordMotion call re-enters the same monitor.
                        val delta = previous?.let { (counterValue - it).coerceAtLeast(0f) }?.toDouble() ?: return
                        if (delta > 0.0) {
                            recordMotion(weight = delta.coerceAtMost(24.0))
                        }
                    }
                }

                Sensor.TYPE_ACCELEROMETER -> {
                    processAccelerometerEvent(event)
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /**
     * Not synchronized; the gravity and timing fields it uses are written only here. Samples are
     * throttled to one per 500 ms.
     */
    private fun processAccelerometerEvent(event: SensorEvent) {
        val now = System.currentTimeMillis()
        if (now - lastAccelerometerProcessedAt < ACCELEROMETER_PROCESS_INTERVAL_MS) return
        lastAccelerometerProcessedAt = now

        // Low-pass filter with alpha 0.85 estimates gravity; subtracting it leaves linear
        // acceleration. Each step moves the estimate 15% toward the new sample; the first sample
        // seeds it, so a device lying still records no burst while the estimate settles.
        if (gravity.all { it == 0f }) event.values.copyInto(gravity, endIndex = 3)
        gravity[0] = gravity[0] * 0.85f + event.values[0] * (1f - 0.85f)
        gravity[1] = gravity[1] * 0.85f + event.values[1] * (1f - 0.85f)
        gravity[2] = gravity[2] * 0.85f + event.values[2] * (1f - 0.85f)
        val linearX = event.values[0] - gravity[0]
        val linearY = event.values[1] - gravity[1]
        val linearZ = event.values[2] - gravity[2]
        // Magnitude of linear acceleration in the accelerometer's units (m/s²), compared with the
        // 1.35 threshold below.
        val linearMagnitude = kotlin.math.sqrt(
            (linearX * linearX) + (linearY * linearY) + (linearZ * linearZ)
        )

        // A burst is counted at most once per 5 seconds with weight 1.0, so sustained movement
        // adds at most 720 to an hourly bucket (3600 / 5).
        if (linearMagnitude >= ACCELEROMETER_ACTIVITY_THRESHOLD && now - lastAccelerometerBurstAt >= ACCELEROMETER_BURST_INTERVAL_MS) {
            lastAccelerometerBurstAt = now
            recordMotion(weight = 1.0, eventAtEpochMillis = now)
        }
    }

    @Synchronized
    private fun recordMotion(weight: Double, eventAtEpochMillis: Long = System.currentTimeMillis()) {
        if (!monitoringEnabled) return
        val epochHour = eventAtEpochMillis / ONE_HOUR_MILLIS
        hourlyMotionBuckets[epochHour] = (hourlyMotionBuckets[epochHour] ?: 0.0) + weight
        lastMotionEpochMillis = eventAtEpochMillis
        dirtyEventCount += 1
        pruneBuckets(eventAtEpochMillis)
        if (dirtyEventCount >= PERSIST_AFTER_EVENT_COUNT || eventAtEpochMillis - lastPersistAt >= PERSIST_INTERVAL_MILLIS) {
            persistBuckets(force = false)
        }
        publishState(enabled = true)
    }

    @Synchronized
    private fun publishState(enabled: Boolean) {
        _state.value = buildState(enabled)
    }

    /**
     * Checks are made in order of precedence: disabled, then no hardware, then a stored error,
     * then live tracking. Buckets are pruned first so that scores ignore hours older than seven
     * days.
     */
    @Synchronized
    private fun buildState(enabled: Boolean): MotionSensorState {
        pruneBuckets(System.currentTimeMillis())
        if (!enabled) {
            return MotionSensorState(
                available = hasAnySensor(),
                activityTimingScore = null,
                lastMotionEpochMillis = null,
                qualityContribution = 0,
                detail = "Motion sensor disabled in GarveRex.",
                stepSensorAvailable = stepSensorExists(),
                activityPermissionGranted = hasActivityRecognitionPermission(),
                activityPermissionRecommended = stepSensorExists() && !hasActivityRecognitionPermission(),
            )
        }
        if (!hasAnySensor()) {
            return MotionSensorState(
                available = false,
                activityTimingScore = null,
                lastMotionEpochMillis = null,
                qualityContribution = 0,
                detail = "Motion sensors are unavailable on this device.",
                stepSensorAvailable = false,
                activityPermissionGranted = hasActivityRecognitionPermission(),
                activityPermissionRecommended = false,
            )
        }
        val sensorError = lastErrorMessage
        if (sensorError != null) {
            return MotionSensorState(
                available = hasAnySensor(),
                activityTimingScore = null,
                lastMotionEpochMillis = lastMotionEpochMillis,
                qualityContribution = 0,
                detail = sensorError,
                stepSensorAvailable = stepSensorExists(),
                activityPermissionGranted = hasActivityRecognitionPermission(),
                activityPermissionRecommended = stepSensorExists() && !hasActivityRecognitionPermission(),
            )
        }

        val activityTimingScore = computeMotionActivityTimingScore(
            hourlyBuckets = hourlyMotionBuckets,
            nowEpochMillis = System.currentTimeMillis(),
        )
        val qualityContribution = computeMotionQualityContribution(
            hourlyBuckets = hourlyMotionBuckets,
            lastMotionEpochMillis = lastMotionEpochMillis,
            activityTimingScore = activityTimingScore,
        )

        // The permission hint comes before the score-based accelerometer message, so it is shown
        // whenever a step sensor exists without permission.
        val detail = when {
            activeSensorMode.isStepBased && activityTimingScore != null -> {
                "Motion sensor is tracking live activity timing with the device step sensor."
            }

            activeSensorMode.isStepBased -> {
                "Motion sensor is listening for live steps to estimate activity timing."
            }

            activeSensorMode == SensorMode.ACCELEROMETER && stepSensorExists() && !hasActivityRecognitionPermission() -> {
                "Motion sensor is using the accelerometer live. Grant Activity Recognition later for richer step timing on supported devices."
            }

            activeSensorMode == SensorMode.ACCELEROMETER && activityTimingScore != null -> {
                "Motion sensor is estimating live activity timing from device movement."
            }

            activeSensorMode == SensorMode.ACCELEROMETER -> {
                "Motion sensor is listening for live movement. Keep GarveRex open for a few minutes to calibrate timing."
            }

            else -> "Motion sensor is enabled but no compatible sensor stream is active yet."
        }

        return MotionSensorState(
            available = true,
            activityTimingScore = activityTimingScore,
            lastMotionEpochMillis = lastMotionEpochMillis,
            qualityContribution = qualityContribution,
            detail = detail,
            usingStepSensor = activeSensorMode.isStepBased,
            usingAccelerometer = activeSensorMode == SensorMode.ACCELEROMETER,
            stepSensorAvailable = stepSensorExists(),
            activityPermissionGranted = hasActivityRecognitionPermission(),
            activityPermissionRecommended = stepSensorExists() && !hasActivityRecognitionPermission(),
        )
    }

    private fun hasAnySensor(): Boolean = accelerometerSensor != null || stepSensorExists()

    private fun stepSensorExists(): Boolean = stepDetectorSensor != null || stepCounterSensor != null

    /**
     * Below Android Q the permission is not a runtime permission, so it is treated as granted.
     */
    private fun hasActivityRecognitionPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACTIVITY_RECOGNITION,
            ) == PackageManager.PERMISSION_GRANTED
    }

    @Synchronized
    private fun pruneBuckets(nowEpochMillis: Long) {
        // With now at hour 200.5, oldestHourToKeep is floor(32.5) = 32, so hours 32 to 200 are
        // kept, which can be 169 buckets.
        val oldestHourToKeep = (nowEpochMillis - HISTORY_WINDOW_MILLIS) / ONE_HOUR_MILLIS
        // Keys are copied into a filtered list before removal, so the map is not modified while
        // its key set is being iterated.
        hourlyMotionBuckets.keys
            .filter { it < oldestHourToKeep }
            .forEach(hourlyMotionBuckets::remove)
    }

    @Synchronized
    private fun loadBuckets(): MutableMap<Long, Double> {
        val raw = sharedPreferences.getString(KEY_HOURLY_BUCKETS_JSON, null)
        // Runs during construction, so it must keep its guard against a missing or blank value.
        if (raw.isNullOrBlank()) return mutableMapOf()

        // A malformed document or a non-numeric key throws and discards the whole map; non-numeric
        // values are read as 0.0 instead.
        return runCatching {
            val json = JSONObject(raw)
            buildMap {
                json.keys().forEach { key ->
                    put(key.toLong(), json.optDouble(key, 0.0))
                }
            }.toMutableMap()
        }.getOrDefault(mutableMapOf())
    }

    @Synchronized
    private fun persistBuckets(force: Boolean) {
        // Without force, it writes only when unsaved events exist.
        if (!force && dirtyEventCount <= 0) return
        pruneBuckets(System.currentTimeMillis())
        val json = JSONObject()
        hourlyMotionBuckets.toSortedMap().forEach { (epochHour, score) ->
            json.put(epochHour.toString(), score)
        }
        // apply writes asynchronously. A null last-motion time is stored as 0, which the loader
        // maps back to null.
        sharedPreferences.edit()
            .putString(KEY_HOURLY_BUCKETS_JSON, json.toString())
            .putLong(KEY_LAST_MOTION_EPOCH_MILLIS, lastMotionEpochMillis ?: 0L)
            .apply()
        dirtyEventCount = 0
        lastPersistAt = System.currentTimeMillis()
    }

    @Synchronized
    private fun handleMonitoringFailure(
        publicMessage: String,
        throwable: Throwable,
    ) {
        monitoringEnabled = false
        // The exception's simple class name is appended to the message shown to users.
        lastErrorMessage = "$publicMessage (${throwable.javaClass.simpleName})"
        // This also forces the buckets to persist, so data gathered before the failure is kept.
        unregisterSensorListener()
    }

    private enum class SensorMode {
        NONE,
        STEP_DETECTOR,
        STEP_COUNTER,
        ACCELEROMETER;

        val isStepBased: Boolean
            get() = this == STEP_DETECTOR || this == STEP_COUNTER
    }

    private companion object {
        const val PREFERENCES_NAME = "garverex_motion_sensor"
        const val KEY_HOURLY_BUCKETS_JSON = "hourly_buckets_json"
        const val KEY_LAST_MOTION_EPOCH_MILLIS = "last_motion_epoch_millis"
        const val ONE_HOUR_MILLIS = 60L * 60L * 1000L
        /**
         * Seven days of hourly buckets, or 168 full hours.
         */
        const val HISTORY_WINDOW_MILLIS = 7L * 24L * ONE_HOUR_MILLIS
        const val PERSIST_AFTER_EVENT_COUNT = 16
        const val PERSIST_INTERVAL_MILLIS = 60_000L
        const val ACCELEROMETER_PROCESS_INTERVAL_MS = 500L
        const val ACCELEROMETER_BURST_INTERVAL_MS = 5_000L
        /**
         * Threshold on linear acceleration magnitude, in m/s².
         */
        const val ACCELEROMETER_ACTIVITY_THRESHOLD = 1.35
    }
}
