/*
 * Reads recent sleep sessions, heart-rate samples and hourly step totals from Health Connect. It
 * turns them into the scores of a NormalisedRhythmInput, along with a setup state and a
 * data-source status. A call to refresh runs the whole pipeline on the IO dispatcher: it checks
 * SDK availability, opens the client and reads the granted permissions. It then reads only the
 * record types whose read permission was granted, and derives each metric from them. The result is
 * cached in mutable fields and a StateFlow, which getNormalisedInput, getStatus and
 * observeSetupState serve until the next refresh or disconnect. Before the first refresh, the
 * getters return the disabled defaults built at construction.
 */
package com.garverex.app.data.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.HealthConnectAction
import com.garverex.app.domain.model.HealthConnectAvailability
import com.garverex.app.domain.model.HealthConnectSetupState
import com.garverex.app.domain.model.NormalisedRhythmInput
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The client and SDK-status lambdas are constructor parameters, so another client or status source
 * can be supplied in place of the HealthConnectClientSource defaults.
 */
class AndroidHealthConnectDataSource(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clientProvider: (Context) -> HealthConnectClient = { HealthConnectClientSource.client(it) },
    private val sdkStatusProvider: (Context, String) -> Int = { context, providerPackageName ->
        HealthConnectClientSource.sdkStatus(context, providerPackageName)
    }
) : HealthConnectDataSource {

    // These three read permissions are what the success path compares the granted set against to
    // decide between REQUEST_PERMISSIONS and REFRESH.
    override val requiredPermissions: Set<String> = setOf(
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(StepsRecord::class)
    )

    // The zone is captured once at construction, so sleep midpoints, heart-rate hours and
    // step-bucket dates all use the zone that was current then.
    private val zoneId = ZoneId.systemDefault()
    // This is the provider package passed to the SDK-status lambda on every availability check and
    // reported in each setup state.
    private val providerPackageName = "com.google.android.apps.healthdata"
    // This initializer calls disabledSetupState, which reads requiredPermissions and
    // providerPackageName and calls the SDK-status lambda. Those properties must stay declared
    // above this line, and the status lambda therefore runs during construction.
    private val _setupState = MutableStateFlow(disabledSetupState())
    // This is null until a refresh produces at least one metric, and disconnect or a disabled
    // refresh sets it back to null.
    private var cachedInput: NormalisedRhythmInput? = null
    private var cachedStatus: DataSourceStatus = disabledStatus()

    override fun observeSetupState(): StateFlow<HealthConnectSetupState> {
        return _setupState.asStateFlow()
    }

    // All reading and scoring happens inside withContext. The three cached values are assigned
    // only after it returns, so a failed or disabled refresh still replaces every earlier value as
    // one set.
    override suspend fun refresh(enabled: Boolean) {
        val startedAt = System.currentTimeMillis()
        val result = withContext(ioDispatcher) {
            if (!enabled) {
                HealthConnectRefreshResult(
                    setupState = disabledSetupState(requestedAt = startedAt, completedAt = System.currentTimeMillis()),
                    status = disabledStatus(),
                    normalisedInput = null
                )
            } else {
                buildEnabledResult(startedAt)
            }
        }
        // The caches are written before the StateFlow is updated. A collector that reacts to the
        // new setup state by calling getNormalisedInput or getStatus therefore sees the matching
        // data.
        cachedInput = result.normalisedInput
        cachedStatus = result.status
        _setupState.value = result.setupState
    }

    // When the caller says the source is disabled, the result is null even if a refresh cached
    // input earlier.
    override fun getNormalisedInput(enabled: Boolean): NormalisedRhythmInput? {
        return if (enabled) cachedInput else null
    }

    override fun getStatus(enabled: Boolean): DataSourceStatus {
        return if (enabled) cachedStatus else disabledStatus()
    }

    // Revocation is attempted only when the SDK reports SDK_AVAILABLE; otherwise the result is
    // success without touching the client. Failures from revokeAllPermissions come back inside the
    // Result instead of being thrown.
    override suspend fun disconnect(): Result<Unit> {
        val disconnectResult = withContext(ioDispatcher) {
            if (getSdkStatus() != HealthConnectClient.SDK_AVAILABLE) {
                Result.success(Unit)
            } else {
                runCatching {
                    clientProvider(context)
                        .permissionController
                        .revokeAllPermissions()
                }
            }
        }
        // The local caches and setup state are reset whatever the revocation outcome was.
        cachedInput = null
        cachedStatus = disabledStatus()
        _setupState.value = disabledSetupState()
        return disconnectResult
    }

    // This method returns at the first blocking stage. The stages are: SDK not available, client
    // cannot be opened, no permissions granted, and reads failing. Only the last stage can produce
    // normalised input. Every branch stamps both requestedAt and the completion time into the
    // setup state.
    private suspend fun buildEnabledResult(requestedAt: Long): HealthConnectRefreshResult {
        val sdkStatus = getSdkStatus()
        // Any SDK status other than the two named codes counts as UNAVAILABLE.
        val availability = when (sdkStatus) {
            HealthConnectClient.SDK_AVAILABLE -> HealthConnectAvailability.AVAILABLE
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> {
                HealthConnectAvailability.PROVIDER_UPDATE_REQUIRED
            }
            else -> HealthConnectAvailability.UNAVAILABLE
        }
        if (availability != HealthConnectAvailability.AVAILABLE) {
            val unavailableMessage = when (availability) {
                HealthConnectAvailability.PROVIDER_UPDATE_REQUIRED -> {
                    "Install or update Health Connect to import sleep, heart rate, and step summaries."
                }

                HealthConnectAvailability.UNAVAILABLE -> {
                    "Health Connect is unavailable on this device."
                }

                HealthConnectAvailability.AVAILABLE -> "Health Connect is ready."
            }
            // Only PROVIDER_UPDATE_REQUIRED is given an action (OPEN_PROVIDER_SETUP); a plain
            // UNAVAILABLE device gets NONE.
            return HealthConnectRefreshResult(
                setupState = HealthConnectSetupState(
                    availability = availability,
                    requiredPermissions = requiredPermissions,
                    grantedPermissions = emptySet(),
                    recommendedAction = if (availability == HealthConnectAvailability.PROVIDER_UPDATE_REQUIRED) {
                        HealthConnectAction.OPEN_PROVIDER_SETUP
                    } else {
                        HealthConnectAction.NONE
                    },
                    detail = unavailableMessage,
                    sdkStatus = sdkStatus,
                    providerPackageName = providerPackageName,
                    lastRefreshRequestedAtEpochMillis = requestedAt,
                    lastRefreshCompletedAtEpochMillis = System.currentTimeMillis()
                ),
                status = DataSourceStatus(
                    type = DataSourceType.HEALTH_CONNECT,
                    enabled = true,
                    available = false,
                    lastSyncEpochMillis = null,
                    qualityContribution = 0,
                    detail = unavailableMessage
                ),
                normalisedInput = null
            )
        }

        // Opening the client can throw. Here the exception class name is appended to the
        // setup-state detail and the message goes to lastError, while the status detail keeps the
        // plain sentence.
        val client = try {
            clientProvider(context)
        } catch (throwable: Throwable) {
            val message = "Health Connect could not be opened just now. GarveRex keeps all processing local. " +
                "(${throwable::class.java.simpleName})"
            return HealthConnectRefreshResult(
                setupState = HealthConnectSetupState(
                    availability = HealthConnectAvailability.UNAVAILABLE,
                    requiredPermissions = requiredPermissions,
                    grantedPermissions = emptySet(),
                    recommendedAction = HealthConnectAction.NONE,
                    detail = message,
                    sdkStatus = sdkStatus,
                    providerPackageName = providerPackageName,
                    lastRefreshRequestedAtEpochMillis = requestedAt,
                    lastRefreshCompletedAtEpochMillis = System.currentTimeMillis(),
                    lastError = throwable.message ?: throwable::class.java.simpleName
                ),
                status = DataSourceStatus(
                    type = DataSourceType.HEALTH_CONNECT,
                    enabled = true,
                    available = false,
                    lastSyncEpochMillis = null,
                    qualityContribution = 0,
                    detail = "Health Connect could not be opened just now. GarveRex keeps all processing local."
                ),
                normalisedInput = null
            )
        }

        // A failure to read the granted set is treated as an empty set, so it leads to the
        // REQUEST_PERMISSIONS result below instead of an error.
        val grantedPermissions = runCatching {
            client.permissionController.getGrantedPermissions()
        }.getOrDefault(emptySet())

        // With no grants at all, nothing is read, and the availability stays AVAILABLE while the
        // action asks for permissions.
        if (grantedPermissions.isEmpty()) {
            val permissionMessage = "Grant Health Connect permissions to import sleep, heart rate, and step summaries."
            return HealthConnectRefreshResult(
                setupState = HealthConnectSetupState(
                    availability = HealthConnectAvailability.AVAILABLE,
                    requiredPermissions = requiredPermissions,
                    grantedPermissions = emptySet(),
                    recommendedAction = HealthConnectAction.REQUEST_PERMISSIONS,
                    detail = permissionMessage,
                    sdkStatus = sdkStatus,
                    providerPackageName = providerPackageName,
                    lastRefreshRequestedAtEpochMillis = requestedAt,
                    lastRefreshCompletedAtEpochMillis = System.currentTimeMillis()
                ),
                status = DataSourceStatus(
                    type = DataSourceType.HEALTH_CONNECT,
                    enabled = true,
                    available = false,
                    lastSyncEpochMillis = null,
                    qualityContribution = 0,
                    detail = permissionMessage
                ),
                normalisedInput = null
            )
        }

        return try {
            // This single instant ends every read window and becomes lastSyncEpochMillis, so the
            // three reads share the same end point.
            val now = Instant.now()
            // Each record type is read only when its own permission is granted; a missing grant
            // yields an empty list or null, and the metrics built from it come out null.
            val recentSleepSessions = if (sleepPermission() in grantedPermissions) {
                readSleepSessions(client, now)
            } else {
                emptyList()
            }
            // The session with the latest end time supplies the midpoint and duration. All recent
            // sessions are still used for the regularity score.
            val latestSleepSession = recentSleepSessions.maxByOrNull { it.endTime }
            val heartRateMetrics = if (heartRatePermission() in grantedPermissions) {
                readHeartRateMetrics(client, now)
            } else {
                null
            }
            val hourlyStepBuckets = if (stepsPermission() in grantedPermissions) {
                readHourlyStepBuckets(client, now)
            } else {
                emptyList()
            }

            // Only keep the input when at least one metric could be derived.
            val normalisedInput = NormalisedRhythmInput(
                sleepMidpoint = latestSleepSession?.midpoint,
                sleepDurationHours = latestSleepSession?.durationHours,
                sleepRegularityScore = computeSleepRegularityScore(recentSleepSessions),
                lightExposureScore = null,
                morningLightExposureScore = null,
                eveningLightExposureScore = null,
                activityTimingScore = computeActivityTimingScore(hourlyStepBuckets),
                stepsCount = computeAverageDailySteps(hourlyStepBuckets),
                activityMinutes = computeAverageDailyActivityMinutes(hourlyStepBuckets),
                hrvScore = heartRateMetrics?.averageBpm?.toHrvProxyScore(),
                dayHrvScore = heartRateMetrics?.dayAverageBpm?.toHrvProxyScore(),
                nightHrvScore = heartRateMetrics?.nightAverageBpm?.toHrvProxyScore(),
                restingHeartRateScore = (heartRateMetrics?.nightAverageBpm ?: heartRateMetrics?.averageBpm)
                    ?.toRestingHeartRateScore()
            ).takeIf {
                // The three light-exposure fields are set to null just above, so only the sleep,
                // step and heart-rate fields can make this check true.
                it.sleepMidpoint != null ||
                    it.sleepDurationHours != null ||
                    it.sleepRegularityScore != null ||
                    it.lightExposureScore != null ||
                    it.morningLightExposureScore != null ||
                    it.eveningLightExposureScore != null ||
                    it.activityTimingScore != null ||
                    it.stepsCount != null ||
                    it.activityMinutes != null ||
                    it.hrvScore != null ||
                    it.dayHrvScore != null ||
                    it.nightHrvScore != null ||
                    it.restingHeartRateScore != null
            }

            // This is true when any of the three required read permissions is missing. Extra
            // granted permissions do not change it.
            val missingOptionalPermissions = grantedPermissions.containsAll(requiredPermissions).not()
            // There are four messages: input and partial grants, input and full grants, no input
            // with partial grants, and no input with full grants.
            val statusMessage = when {
                normalisedInput != null && missingOptionalPermissions -> {
                    "Health Connect is partially connected. GarveRex is using granted data and can improve with the remaining permissions."
                }

                normalisedInput != null -> {
                    "Health Connect data synced locally."
                }

                missingOptionalPermissions -> {
                    "Health Connect permissions are partial, but no recent records were found."
                }

                else -> {
                    "Health Connect permissions are granted, but no recent records were found."
                }
            }

            // The status counts as available even when no recent records produced input. Only the
            // quality contribution and the message reflect how much data was found.
            HealthConnectRefreshResult(
                setupState = HealthConnectSetupState(
                    availability = HealthConnectAvailability.AVAILABLE,
                    requiredPermissions = requiredPermissions,
                    grantedPermissions = grantedPermissions,
                    recommendedAction = if (missingOptionalPermissions) {
                        HealthConnectAction.REQUEST_PERMISSIONS
                    } else {
                        HealthConnectAction.REFRESH
                    },
                    detail = statusMessage,
                    lastSyncEpochMillis = now.toEpochMilli(),
                    sdkStatus = sdkStatus,
                    providerPackageName = providerPackageName,
                    lastRefreshRequestedAtEpochMillis = requestedAt,
                    lastRefreshCompletedAtEpochMillis = System.currentTimeMillis()
                ),
                status = DataSourceStatus(
                    type = DataSourceType.HEALTH_CONNECT,
                    enabled = true,
                    available = true,
                    lastSyncEpochMillis = now.toEpochMilli(),
                    qualityContribution = qualityContribution(normalisedInput, grantedPermissions),
                    detail = statusMessage
                ),
                normalisedInput = normalisedInput
            )
        } catch (throwable: Throwable) {
            // An exception from any of the three reads discards every metric read so far, and
            // normalisedInput becomes null. The grants that were read are still reported in the
            // setup state.
            val message = "Health Connect could not be read just now. GarveRex keeps all processing local. " +
                "(${throwable::class.java.simpleName})"
            HealthConnectRefreshResult(
                setupState = HealthConnectSetupState(
                    availability = HealthConnectAvailability.AVAILABLE,
                    requiredPermissions = requiredPermissions,
                    grantedPermissions = grantedPermissions,
                    recommendedAction = if (grantedPermissions.containsAll(requiredPermissions)) {
                        HealthConnectAction.REFRESH
                    } else {
                        HealthConnectAction.REQUEST_PERMISSIONS
                    },
                    detail = message,
                    sdkStatus = sdkStatus,
                    providerPackageName = providerPackageName,
                    lastRefreshRequestedAtEpochMillis = requestedAt,
                    lastRefreshCompletedAtEpochMillis = System.currentTimeMillis(),
                    lastError = throwable.message ?: throwable::class.java.simpleName
                ),
                status = DataSourceStatus(
                    type = DataSourceType.HEALTH_CONNECT,
                    enabled = true,
                    available = grantedPermissions.isNotEmpty(),
                    lastSyncEpochMillis = null,
                    qualityContribution = 0,
                    detail = "Health Connect could not be read just now. GarveRex keeps all processing local."
                ),
                normalisedInput = null
            )
        }
    }

    private fun getSdkStatus(): Int {
        return sdkStatusProvider(context, providerPackageName)
    }

    // The window is the 14 days before now. Each record's duration is computed from whole minutes,
    // so seconds are dropped before dividing by 60.
    private suspend fun readSleepSessions(
        client: HealthConnectClient,
        now: Instant
    ): List<RecordedSleepSession> {
        val recentSleepSessions = client.readRecords(
            ReadRecordsRequest(
                recordType = androidx.health.connect.client.records.SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(
                    startTime = now.minus(14, ChronoUnit.DAYS),
                    endTime = now
                )
            )
        ).records.mapNotNull { record ->
            val durationHours = Duration.between(record.startTime, record.endTime).toMinutes() / 60.0
            // Sessions shorter than 3 h or longer than 14 h are treated as naps or bad records.
            if (durationHours !in 3.0..14.0) {
                // The bounds are inclusive. For example, a session of exactly 3 h 0 min is kept,
                // while one of 2 h 59 min becomes null and is removed by mapNotNull.
                null
            } else {
                // The midpoint is start plus half the duration, converted to local clock time in
                // the captured zone. For example, 23:00 to 07:00 gives 03:00.
                RecordedSleepSession(
                    endTime = record.endTime,
                    midpoint = record.startTime.plus(Duration.between(record.startTime, record.endTime).dividedBy(2))
                        .atZone(zoneId)
                        .toLocalTime(),
                    durationHours = durationHours
                )
            }
        }
        return recentSleepSessions
    }

    // Each sample is stored as its local hour paired with its BPM, so the day and night split
    // below works on clock hours, not on record boundaries.
    private suspend fun readHeartRateMetrics(
        client: HealthConnectClient,
        now: Instant
    ): HeartRateMetrics {
        // Heart rate records are read page by page, until the response gives no next page token.
        val recentHeartRateSamples = mutableListOf<Pair<Int, Double>>()
        // The first request is sent with a null token. Each later request reuses the token
        // returned by the previous page.
        var pageToken: String? = null
        do {
            val page = client.readRecords(
                ReadRecordsRequest(
                    recordType = HeartRateRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(
                        startTime = now.minus(7, ChronoUnit.DAYS),
                        endTime = now
                    ),
                    pageToken = pageToken
                )
            )
            // Samples from every record on the page are flattened into one list, so a record
            // holding many samples weighs more than one holding few.
            page.records.flatMapTo(recentHeartRateSamples) { record ->
                record.samples.map { sample ->
                    sample.time.atZone(zoneId).hour to sample.beatsPerMinute.toDouble()
                }
            }
            pageToken = page.pageToken
        } while (pageToken != null)
        // Samples between 08:00 and 20:59 local time count as daytime, the rest as night.
        return HeartRateMetrics(
            averageBpm = recentHeartRateSamples.map { it.second }.averageOrNull(),
            dayAverageBpm = recentHeartRateSamples
                .filter { (hour, _) -> hour in 8..20 }
                .map { it.second }
                .averageOrNull(),
            nightAverageBpm = recentHeartRateSamples
                .filter { (hour, _) -> !(hour in 8..20) }
                .map { it.second }
                .averageOrNull()
        )
    }

    // Steps over the last 7 days are aggregated into one-hour slices.
    private suspend fun readHourlyStepBuckets(
        client: HealthConnectClient,
        now: Instant
    ): List<HourlyStepBucket> {
        return client.aggregateGroupByDuration(
            request = AggregateGroupByDurationRequest(
                metrics = setOf(StepsRecord.COUNT_TOTAL),
                timeRangeFilter = TimeRangeFilter.between(
                    startTime = now.minus(7, ChronoUnit.DAYS),
                    endTime = now
                ),
                timeRangeSlicer = Duration.ofHours(1)
            )
        ).mapNotNull { bucket ->
            val stepCount = bucket.result[StepsRecord.COUNT_TOTAL]?.toDouble() ?: return@mapNotNull null
            // Slices with no total or with zero steps are dropped. Because of this, the daily
            // averages below count only days and hours that had steps.
            stepCount.takeIf { it > 0.0 }?.let {
                HourlyStepBucket(
                    startTime = bucket.startTime,
                    stepCount = it
                )
            }
        }
    }

    // Fewer than two sessions give null. With midpoints 23:30 and 00:30, the circular mean is
    // 00:00 and the mean deviation is 30 min, costing 13.5. Durations of 7 h and 8 h give a
    // deviation of 0.5, costing 6. The bonus is 1/6 of 8, about 1.33. The score is about 81.8.
    private fun computeSleepRegularityScore(sessions: List<RecordedSleepSession>): Double? {
        if (sessions.size < 2) {
            return null
        }
        // Each midpoint is expressed as minutes after midnight in 0..1439, the range the circular
        // helpers assume.
        val midpointMinutes = sessions.map { (it.midpoint.hour * 60) + it.midpoint.minute.toDouble() }
        val durations = sessions.map { it.durationHours }
        val averageMidpointMinutes = circularMeanMinutes(midpointMinutes)
        val averageAbsoluteDeviationMinutes = midpointMinutes
            .map { circularDistanceMinutes(it, averageMidpointMinutes) }
            .average()
        val standardDeviationHours = standardDeviation(durations)
        // The bonus for extra sessions stops growing at seven sessions (six beyond the first), so
        // it adds at most 8 points. The total is clamped to 0..100.
        return (
            100.0 -
                (averageAbsoluteDeviationMinutes * 0.45) -
                (standardDeviationHours * 12.0) +
                ((sessions.size - 1).coerceIn(0, 6) / 6.0 * 8.0)
            ).coerceIn(0.0, 100.0)
    }

    // The score mixes how close the step-weighted mean hour is to 13.5 with the share of steps in
    // hours 6..21. For example, 1000 steps at 09:00 and 1000 at 18:00 give a weighted hour of
    // 13.5, timing 100, ratio 100 and a score of 100.
    private fun computeActivityTimingScore(buckets: List<HourlyStepBucket>): Double? {
        if (buckets.isEmpty()) {
            return null
        }
        val totalSteps = buckets.sumOf { it.stepCount }
        // The buckets already exclude zero counts, so this guard avoids dividing by a zero total.
        if (totalSteps <= 0.0) {
            return null
        }
        val weightedHour = buckets.sumOf { bucket ->
            bucket.startTime.atZone(zoneId).hour * bucket.stepCount
        } / totalSteps
        val daylightSteps = buckets.filter { bucket ->
            bucket.startTime.atZone(zoneId).hour in 6..21
        }.sumOf { it.stepCount }
        // Each hour away from 13.5 costs 9 points. For example, all steps at 23:00 give a weighted
        // hour of 23, a distance of 9.5 and a timing score of 14.5. No daylight steps gives a
        // final score of about 8.
        val timingScore = (100.0 - (abs(weightedHour - 13.5) * 9.0)).coerceIn(0.0, 100.0)
        val daylightRatioScore = (daylightSteps / totalSteps * 100.0).coerceIn(0.0, 100.0)
        return ((timingScore * 0.55) + (daylightRatioScore * 0.45)).coerceIn(0.0, 100.0)
    }

    // Buckets are grouped by local date and each day's steps are summed. For example, days of 6000
    // and 8000 steps average to 7000. Days without any kept bucket are not part of the average.
    private fun computeAverageDailySteps(buckets: List<HourlyStepBucket>): Double? {
        val groupedByDate = buckets.groupBy { it.startTime.atZone(zoneId).toLocalDate() }
        if (groupedByDate.isEmpty()) {
            return null
        }
        return groupedByDate.values.map { dayBuckets ->
            dayBuckets.sumOf { it.stepCount }
        }.average()
    }

    // Each hourly bucket is converted to minutes and summed per date. For example, buckets of
    // 2500, 700 and 100 steps give 60 + 30 + 5 = 95 minutes for that day.
    private fun computeAverageDailyActivityMinutes(buckets: List<HourlyStepBucket>): Double? {
        val groupedByDate = buckets.groupBy { it.startTime.atZone(zoneId).toLocalDate() }
        if (groupedByDate.isEmpty()) {
            return null
        }
        return groupedByDate.values.map { dayBuckets ->
            dayBuckets.sumOf { bucketToActivityMinutes(it.stepCount) }
        }.average()
    }

    // The thresholds are checked from highest to lowest, so the first match wins. Any kept bucket,
    // including one with a single step, counts for at least 5 minutes.
    private fun bucketToActivityMinutes(stepCount: Double): Double {
        return when {
            stepCount >= 2_000.0 -> 60.0
            stepCount >= 1_200.0 -> 45.0
            stepCount >= 600.0 -> 30.0
            stepCount >= 250.0 -> 15.0
            else -> 5.0
        }
    }

    // This bundles the three values that refresh writes together into the caches and the
    // StateFlow.
    internal data class HealthConnectRefreshResult(
        val setupState: HealthConnectSetupState,
        val status: DataSourceStatus,
        val normalisedInput: NormalisedRhythmInput?
    )

    // The midpoint is a local clock time, with no date, which is what the circular statistics
    // need.
    private data class RecordedSleepSession(
        val endTime: Instant,
        val midpoint: LocalTime,
        val durationHours: Double
    )

    private data class HourlyStepBucket(
        val startTime: Instant,
        val stepCount: Double
    )

    // Mean clock time in minutes, treating the day as a circle so times around midnight average correctly.
    private fun circularMeanMinutes(values: List<Double>): Double {
        /**
         * Each minute value becomes an angle on a 1440-minute circle, and the sines and cosines
         * are averaged separately.
         */
        val (sine, cosine) = values.map { value ->
            val angle = value / 1440.0 * 2.0 * PI
            sin(angle) to cos(angle)
        }.let { pairs ->
            pairs.map { it.first }.average() to pairs.map { it.second }.average()
        }
        /**
         * atan2 returns an angle in -π..π, so negative results are shifted up by a full turn. This
         * keeps the output in 0..1440 minutes, and an angle of π maps to 720, which is 12:00.
         */
        var angle = atan2(sine, cosine)
        if (angle < 0.0) {
            angle += 2.0 * PI
        }
        return angle / (2.0 * PI) * 1440.0
    }

    // The distance takes the shorter way around the clock. For example, 1410 and 30 are 1380 apart
    // directly but 60 apart across midnight, so the result is 60.
    private fun circularDistanceMinutes(first: Double, second: Double): Double {
        val rawDistance = abs(first - second)
        return minOf(rawDistance, 1440.0 - rawDistance)
    }

    // This is the population form, dividing by the count, not the count minus one. A single value
    // returns 0.
    private fun standardDeviation(values: List<Double>): Double {
        if (values.size < 2) {
            return 0.0
        }
        val mean = values.average()
        return sqrt(values.map { (it - mean).pow(2.0) }.average())
    }

    // An empty list gives null instead of NaN, so a missing day or night sample set leaves the
    // related scores null.
    private fun List<Double>.averageOrNull(): Double? {
        return takeIf { isNotEmpty() }?.average()
    }

    // The score falls linearly from 100 at 48 BPM to 0 at 90 BPM. For example, 62 BPM gives 28 /
    // 42 × 100, about 66.7.
    private fun Double.toRestingHeartRateScore(): Double {
        return (((90.0 - this) / 42.0) * 100.0).coerceIn(0.0, 100.0)
    }

    // Rough HRV stand-in derived from average heart rate: lower rates map to higher scores.
    private fun Double.toHrvProxyScore(): Double {
        // 86 BPM maps to 35, and 50 BPM maps to 85. The result is clamped to 20..85. For example,
        // 62 BPM gives 35 + 24 / 36 × 50, about 68.3.
        return (35.0 + (((86.0 - this) / 36.0) * 50.0)).coerceIn(20.0, 85.0)
    }

    // Any grant earns a base of 4, and then each non-null metric adds its own weight. All ten
    // weighted metrics together would total 36, so the cap of 30 is reached before every metric is
    // present.
    private fun qualityContribution(input: NormalisedRhythmInput?, grantedPermissions: Set<String>): Int {
        if (grantedPermissions.isEmpty()) {
            return 0
        }
        // When permissions are granted but no recent records were found, the input is null, and
        // the contribution stays at 4.
        var contribution = 4
        if (input == null) {
            return contribution
        }
        if (input.sleepMidpoint != null) {
            contribution += 5
        }
        if (input.sleepDurationHours != null) {
            contribution += 4
        }
        if (input.sleepRegularityScore != null) {
            contribution += 4
        }
        if (input.activityTimingScore != null) {
            contribution += 4
        }
        if (input.stepsCount != null) {
            contribution += 3
        }
        if (input.activityMinutes != null) {
            contribution += 3
        }
        if (input.restingHeartRateScore != null) {
            contribution += 3
        }
        if (input.hrvScore != null) {
            contribution += 2
        }
        if (input.dayHrvScore != null) {
            contribution += 2
        }
        if (input.nightHrvScore != null) {
            contribution += 2
        }
        return contribution.coerceAtMost(30)
    }

    // Timestamps default to null; refresh passes both when the source is disabled. The SDK status
    // is queried live even in this disabled state.
    private fun disabledSetupState(
        requestedAt: Long? = null,
        completedAt: Long? = null
    ): HealthConnectSetupState {
        return HealthConnectSetupState(
            availability = HealthConnectAvailability.UNAVAILABLE,
            requiredPermissions = requiredPermissions,
            grantedPermissions = emptySet(),
            recommendedAction = HealthConnectAction.NONE,
            detail = "Health Connect is disabled in GarveRex.",
            sdkStatus = getSdkStatus(),
            providerPackageName = providerPackageName,
            lastRefreshRequestedAtEpochMillis = requestedAt,
            lastRefreshCompletedAtEpochMillis = completedAt
        )
    }

    private fun disabledStatus(): DataSourceStatus {
        return DataSourceStatus(
            type = DataSourceType.HEALTH_CONNECT,
            enabled = false,
            available = false,
            lastSyncEpochMillis = null,
            qualityContribution = 0,
            detail = "Health Connect is disabled in GarveRex."
        )
    }

    // These three helpers return the same permission strings as requiredPermissions, so the
    // membership checks in buildEnabledResult match the set used to decide the recommended action.
    private fun sleepPermission(): String = HealthPermission.getReadPermission(androidx.health.connect.client.records.SleepSessionRecord::class)

    private fun heartRatePermission(): String = HealthPermission.getReadPermission(HeartRateRecord::class)

    private fun stepsPermission(): String = HealthPermission.getReadPermission(StepsRecord::class)
}
