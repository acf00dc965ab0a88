/*
 * Imitates the Health Connect client from two public lists that a caller fills: grantedPermissions
 * backs the permission controller, and records backs readRecords and aggregateGroupByDuration.
 * readRecords pages through the interval records that overlap the requested time range.
 * aggregateGroupByDuration sums step counts per time slice.
 */
package com.garverex.stubs

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.ZoneOffset
import kotlin.reflect.KClass

/**
 * Stand-in for the Health Connect provider, a host program on the phone that these machines and
 * Robolectric lack. A HealthConnectClient that answers from the permissions granted and the records
 * a test or try puts in it: granted permissions, revoke, records read within the request's time
 * range page by page, and steps summed per time slice. Other calls throw UnsupportedOperationException.
 */
class FakeHealthConnectClient : HealthConnectClient {
    val grantedPermissions = mutableSetOf<String>()
    val records = mutableListOf<Record>()

    override val permissionController: PermissionController = object : PermissionController {
        override suspend fun getGrantedPermissions(): Set<String> = grantedPermissions.toSet()
        override suspend fun revokeAllPermissions() = grantedPermissions.clear()
    }

    /**
     * Reads here ignore grantedPermissions, whereas the real client throws SecurityException when
     * the read permission is missing.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        // Pages of the request's size; the token is the index of the next page's first record.
        val matching = records.filter { request.recordType.isInstance(it) && (it as IntervalRecord).overlaps(request.timeRangeFilter) } as List<T>
        val from = request.pageToken?.toInt() ?: 0
        val until = minOf(from + request.pageSize, matching.size)
        return ReadRecordsResponse(matching.subList(from, until), until.takeIf { it < matching.size }?.toString())
    }

    override suspend fun aggregateGroupByDuration(
        request: AggregateGroupByDurationRequest
    ): List<AggregationResultGroupedByDuration> {
        // The request keeps its fields internal to the library: read them by name.
        @Suppress("UNCHECKED_CAST")
        fun <V> field(name: String): V = AggregateGroupByDurationRequest::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(request) as V
        val metrics: Set<AggregateMetric<*>> = field("metrics")
        // Only the total step count is accepted here, while the real client aggregates many other
        // metrics.
        if (metrics != setOf(StepsRecord.COUNT_TOTAL)) throw UnsupportedOperationException("only StepsRecord.COUNT_TOTAL")
        val filter: TimeRangeFilter = field("timeRangeFilter")
        val slice: Duration = field("timeRangeSlicer")
        val steps = records.filterIsInstance<StepsRecord>()
        return generateSequence(filter.startTime!!) { it + slice }.takeWhile { it < filter.endTime!! }.mapNotNull { start ->
            val end = minOf(start + slice, filter.endTime!!)
            val inSlice = steps.filter { it.startTime >= start && it.startTime < end }
            if (inSlice.isEmpty()) return@mapNotNull null
            AggregationResultGroupedByDuration(
                AggregationResult(mapOf(StepsRecord.COUNT_TOTAL.metricKey to inSlice.sumOf { it.count }), emptyMap(), emptySet()),
                start,
                end,
                inSlice.first().startZoneOffset ?: ZoneOffset.UTC
            )
        }.toList()
    }

    private fun IntervalRecord.overlaps(filter: TimeRangeFilter): Boolean =
        (filter.startTime?.let { endTime > it } ?: true) && (filter.endTime?.let { startTime < it } ?: true)

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = unsupported()
    override suspend fun updateRecords(records: List<Record>): Unit = unsupported()
    override suspend fun deleteRecords(
        recordType: KClass<out Record>,
        recordIdsList: List<String>,
        clientRecordIdsList: List<String>
    ): Unit = unsupported()
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter): Unit = unsupported()
    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> = unsupported()
    override suspend fun aggregate(request: AggregateRequest): AggregationResult = unsupported()
    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> =
        unsupported()
    override suspend fun getChangesToken(request: ChangesTokenRequest): String = unsupported()
    override suspend fun getChanges(changesToken: String): ChangesResponse = unsupported()

    /**
     * Each call routed here throws, where the real client performs the operation.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by GarveRex")
}
