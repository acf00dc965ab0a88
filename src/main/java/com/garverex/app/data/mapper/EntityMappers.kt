/*
 * Converts between stored entities and domain models in both directions. Dates are kept in
 * entities as ISO strings through DateUtils, clock times as minute counts through TimeUtils, and a
 * data source type as its enum name. Reading is lenient: bad dates or unknown type names become
 * defaults rather than errors. The mood and trend entities are only read, so they have no toEntity
 * mapper here.
 */
package com.garverex.app.data.mapper

import com.garverex.app.data.local.entity.DailyInputsEntity
import com.garverex.app.data.local.entity.DailySummarySnapshotEntity
import com.garverex.app.data.local.entity.MoodEntryEntity
import com.garverex.app.data.local.entity.SourceLogEntity
import com.garverex.app.data.local.entity.TrendEntity
import com.garverex.app.domain.model.DailyInputs
import com.garverex.app.domain.model.DailySummarySnapshot
import com.garverex.app.domain.model.DataSourceStatus
import com.garverex.app.domain.model.DataSourceType
import com.garverex.app.domain.model.MoodTrendPoint
import com.garverex.app.domain.model.TrendPoint
import com.garverex.app.util.DateUtils
import com.garverex.app.util.TimeUtils

import java.time.LocalDate

/**
 * A date string that DateUtils.parseIso cannot read becomes LocalDate.now(), so a damaged row
 * shows up as today. Saving it again with toEntity would then store today's date in place of the
 * original string.
 */
fun DailyInputsEntity.toDomain(): DailyInputs =
    DailyInputs(
        date = DateUtils.parseIso(date) ?: LocalDate.now(),
        bedtime = TimeUtils.minutesToLocalTime(bedtimeMinutes),
        wakeTime = TimeUtils.minutesToLocalTime(wakeTimeMinutes),
        sleepQuality = sleepQuality,
        fatigue = fatigue,
        stress = stress,
        morningAlertness = morningAlertness,
        eveningEnergy = eveningEnergy,
        currentMood = currentMood,
        calmTension = calmTension,
        mentalClarity = mentalClarity,
        perceivedJetLag = perceivedJetLag,
        note = note,
    )

fun DailyInputs.toEntity(): DailyInputsEntity =
    DailyInputsEntity(
        date = DateUtils.formatIso(date),
        bedtimeMinutes = TimeUtils.localTimeToMinutes(bedtime),
        wakeTimeMinutes = TimeUtils.localTimeToMinutes(wakeTime),
        sleepQuality = sleepQuality,
        fatigue = fatigue,
        stress = stress,
        morningAlertness = morningAlertness,
        eveningEnergy = eveningEnergy,
        currentMood = currentMood,
        calmTension = calmTension,
        mentalClarity = mentalClarity,
        perceivedJetLag = perceivedJetLag,
        note = note,
    )

/**
 * The type is stored by enum constant name, so renaming a DataSourceType constant stops older rows
 * from matching it when they are read.
 */
fun DataSourceStatus.toEntity(): SourceLogEntity =
    SourceLogEntity(
        type = type.name,
        enabled = enabled,
        available = available,
        lastSyncEpochMillis = lastSyncEpochMillis,
        qualityContribution = qualityContribution,
        detail = detail,
    )

fun SourceLogEntity.toDomain(): DataSourceStatus =
    DataSourceStatus(
        type = runCatching { DataSourceType.valueOf(type) }.getOrDefault(DataSourceType.MANUAL),
        enabled = enabled,
        available = available,
        lastSyncEpochMillis = lastSyncEpochMillis,
        qualityContribution = qualityContribution,
        detail = detail,
    )

/**
 * Only the date changes form, to an ISO string; all other fields are copied unchanged, which
 * matches the reverse mapper below.
 */
fun DailySummarySnapshot.toEntity(): DailySummarySnapshotEntity =
    DailySummarySnapshotEntity(
        date = DateUtils.formatIso(date),
        standardTimeMinutes = standardTimeMinutes,
        displayedBioTimeMinutes = displayedBioTimeMinutes,
        bioTimeOffsetMinutes = bioTimeOffsetMinutes,
        crsScore = crsScore,
        sleepMidpointMinutes = sleepMidpointMinutes,
        sleepDurationHours = sleepDurationHours,
        lightExposureScore = lightExposureScore,
        activityTimingScore = activityTimingScore,
        moodValence = moodValence,
        moodEnergy = moodEnergy,
        moodStability = moodStability,
        dataQualityScore = dataQualityScore,
    )

fun DailySummarySnapshotEntity.toDomain(): DailySummarySnapshot =
    DailySummarySnapshot(
        date = DateUtils.parseIso(date) ?: LocalDate.now(),
        standardTimeMinutes = standardTimeMinutes,
        displayedBioTimeMinutes = displayedBioTimeMinutes,
        bioTimeOffsetMinutes = bioTimeOffsetMinutes,
        crsScore = crsScore,
        sleepMidpointMinutes = sleepMidpointMinutes,
        sleepDurationHours = sleepDurationHours,
        lightExposureScore = lightExposureScore,
        activityTimingScore = activityTimingScore,
        moodValence = moodValence,
        moodEnergy = moodEnergy,
        moodStability = moodStability,
        dataQualityScore = dataQualityScore,
    )

fun TrendEntity.toDomain(): TrendPoint =
    TrendPoint(
        epochMillis = epochMillis,
        value = value.toFloat(),
        label = label,
    )

fun MoodEntryEntity.toDomain(): MoodTrendPoint =
    MoodTrendPoint(
        epochMillis = epochMillis,
        valence = valence,
        energy = energy,
        stability = stability,
    )
