/*
 * Holds one immutable snapshot for a trends view: the selected window length, a feeling timeline,
 * nine separate TrendPoint series covering timing, sleep, light, activity and mood, and the active
 * language.
 */
package com.garverex.app.presentation.state

import com.garverex.app.domain.model.FeelingTimelineEntry
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.TrendPoint

/**
 * By default the window is 7 days, every series is empty and isLoading is true; nothing in this
 * class ties the length of a series to selectedWindowDays.
 */
data class TrendUiState(
    val selectedWindowDays: Int = 7,
    val feelingTimeline: List<FeelingTimelineEntry> = emptyList(),
    val bioTimeOffsetTrend: List<TrendPoint> = emptyList(),
    val crsTrend: List<TrendPoint> = emptyList(),
    val sleepMidpointTrend: List<TrendPoint> = emptyList(),
    val sleepDurationTrend: List<TrendPoint> = emptyList(),
    val lightExposureTrend: List<TrendPoint> = emptyList(),
    val activityTimingTrend: List<TrendPoint> = emptyList(),
    val moodValenceTrend: List<TrendPoint> = emptyList(),
    val moodEnergyTrend: List<TrendPoint> = emptyList(),
    val moodStabilityTrend: List<TrendPoint> = emptyList(),
    val activeLanguage: LocalisationLanguage = LocalisationLanguage.ENGLISH,
    val isLoading: Boolean = true,
)
