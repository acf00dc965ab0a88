/*
 * Robolectric tests that drive the smart wake alarm through the real UI and AlarmAlertActivity.
 * Each test starts from a cleared settings store, with onboarding marked complete so no first-run
 * dialog appears and exact alarms allowed. Results are checked through the alarm manager's next
 * alarm clock and shadow alarm list, the saved intent of the scheduled PendingIntent, the vibrator
 * and media player shadows, and the stored settings flow. Store writes and scheduling finish off
 * the test thread, so each check polls with waitFor, which idles the main looper between tries.
 */
package com.garverex.app.alarm

import android.app.AlarmManager
import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Vibrator
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.AlarmAlertActivity
import com.garverex.app.MainActivity
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.data.preferences.garveRexSettingsDataStore
import com.garverex.app.domain.model.AlarmMode
import com.garverex.app.util.AlarmScheduler
import com.garverex.app.waitFor
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** J8/J9: the smart wake alarm scheduled from the Alarm screen, and the screen it opens that rings. */
@RunWith(RobolectricTestRunner::class)
class AlarmFlowTest {
    /**
     * An empty compose rule is used because each test launches its own activity through
     * ActivityScenario; the rule then finds whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsDataStore(context)
    private val alarmManager: AlarmManager = context.getSystemService(AlarmManager::class.java)!!

    @Before
    fun setUp() = runBlocking<Unit> {
        // Clears every stored setting, so values written by an earlier test do not leak into this
        // one.
        context.garveRexSettingsDataStore.edit { it.clear() }
        // commit() writes synchronously, so the flag is already in place before any activity reads
        // it.
        context.getSharedPreferences("garverex_onboarding", Context.MODE_PRIVATE).edit()
            .putBoolean("first_run_onboarding_complete", true).commit()
        // Lets the shadow report that exact alarms may be scheduled, so the app's permission check
        // passes.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Uses the same system-zone conversion as the schedulers, so expected and actual millis can be
     * compared exactly.
     */
    private fun epoch(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * The local version waits 10 s instead of the default 20 s.
     */
    private fun waitFor(condition: () -> Boolean) = waitFor("the condition", 10_000, condition)

    @Test
    fun dashboardAlarmButtonSchedulesTheEstimateAndASmartAlarmLandsInItsWindow() {
        // Set before launch so the smart window later has a known width of 60 minutes.
        runBlocking { store.setAlarmWindowMinutes(60) }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The first composition can take a while under Robolectric, hence the 20 s wait.
            compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("dashboard_alarm")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("dashboard_alarm").performScrollTo().performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("alarm_target_time")).fetchSemanticsNodes().isNotEmpty() }

            // Standard mode rings at the next 08:00 that is more than a minute away.
            compose.onNodeWithTag("alarm_target_time").performTextReplacement("08:00")
            compose.onNodeWithTag("alarm_schedule").performScrollTo().performClick()
            // Scheduling runs asynchronously after the click, so the test waits until an alarm
            // clock exists.
            waitFor { alarmManager.nextAlarmClock != null }
            val now = LocalDateTime.now()
            val today = LocalDate.now().atTime(8, 0)
            // For example, if it is now 07:59:30, today's 08:00 is not after 08:00:30, so the
            // expected target is tomorrow at 08:00.
            val target = if (today.isAfter(now.plusMinutes(1))) today else today.plusDays(1)
            assertEquals(epoch(target), alarmManager.nextAlarmClock!!.triggerTime)
            // The PendingIntent's saved intent shows which activity the alarm opens when it fires.
            val operation = shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation
            assertEquals(AlarmAlertActivity::class.java.name, shadowOf(operation).savedIntent.component?.className)
            compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("alarm_status")).fetchSemanticsNodes().isNotEmpty() }
            // The trigger time must also be stored in settings, not just handed to the alarm
            // manager.
            waitFor { runBlocking { store.settingsFlow.first().alarmScheduledEpochMillis } == epoch(target) }

            // The smart window replaces it with a wake point inside the 60 minutes before 08:00.
            compose.onNodeWithText("BioTime smart window").performScrollTo().performClick()
            // Waits for the mode change to be stored before scheduling again, so the smart mode is
            // the one used.
            waitFor { runBlocking { store.settingsFlow.first().alarmMode } == AlarmMode.BIO_TIME_SMART_WINDOW }
            compose.waitForIdle()
            // Takes the standard alarm off the shadow's list, so the size check below counts only
            // what the second schedule leaves.
            shadowOf(alarmManager).nextScheduledAlarm
            compose.onNodeWithTag("alarm_schedule").performScrollTo().performClick()
            waitFor { alarmManager.nextAlarmClock != null }
            val smart = alarmManager.nextAlarmClock!!.triggerTime
            // Both ends are inclusive: the wake point may fall anywhere from 07:00 to 08:00 on the
            // target day.
            assertTrue("$smart outside the window", smart in epoch(target.minusMinutes(60))..epoch(target))
            // A single remaining alarm shows that the smart alarm replaced the standard one
            // instead of being added next to it.
            assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
        }
    }

    @Test
    fun alertRingsSnoozeReArmsAndDismissStopsAndSetsTheNextRepeatDay() {
        // Registers a 60-second source with no preparation delay for both the default and the
        // stored sound, so the shadow player knows each of them.
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val storedSound = Uri.parse("content://media/internal/audio/media/7")
        listOf(defaultSound, storedSound).forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, it), ShadowMediaPlayer.MediaInfo(60_000, 0))
        }
        // Tomorrow's weekday is the only repeat day, so after Dismiss the next alarm must be
        // tomorrow at 06:00.
        val tomorrow = LocalDate.now().plusDays(1)
        runBlocking {
            store.setAlarmEnabled(true)
            store.setAlarmSnoozeMinutes(15)
            store.setAlarmTargetTime("06:00")
            store.setAlarmRepeatDays(setOf(tomorrow.dayOfWeek))
            store.setAlarmSound(storedSound.toString(), "Bell")
        }
        // A snapshot of the stored settings, passed to the scheduler on every ring.
        val settings = runBlocking { store.settingsFlow.first() }
        val scheduler = AlarmScheduler(context)
        val vibrator = context.getSystemService(Vibrator::class.java)

        // Schedules a fixed trigger, then launches the activity from the saved intent the way the
        // system would when the alarm fires. Vibration starting is taken as the sign that ringing
        // has begun.
        fun ringAlarmAt(fireAt: Long): ActivityScenario<AlarmAlertActivity> {
            scheduler.scheduleNextAlarm(AlarmAlertActivity.buildFixedSchedule(fireAt, 20), settings, 20)
            val alarmIntent = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation).savedIntent
            val scenario = ActivityScenario.launch<AlarmAlertActivity>(alarmIntent)
            waitFor { shadowOf(vibrator).isVibrating }
            return scenario
        }
        // Reads the activity's private "player" field by reflection, so renaming that field breaks
        // these tests.
        fun playerOf(scenario: ActivityScenario<AlarmAlertActivity>): MediaPlayer? {
            var player: MediaPlayer? = null
            scenario.onActivity { activity ->
                player = AlarmAlertActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(activity) as MediaPlayer?
            }
            return player
        }

        // The activity is launched directly, so the trigger only needs to be a future time; one
        // hour ahead keeps it clearly apart from the 15-minute snooze.
        val ring = ringAlarmAt(System.currentTimeMillis() + 60 * 60_000L)
        // The stored sound plays while the phone vibrates.
        waitFor { playerOf(ring)?.let { shadowOf(it).state == ShadowMediaPlayer.State.STARTED } == true }
        assertEquals(DataSource.toDataSource(context, storedSound), shadowOf(playerOf(ring)).dataSource)
        // Taken before the click, so the measured snooze delay can only come out longer, never
        // shorter.
        val snoozedAt = System.currentTimeMillis()
        compose.onNode(hasText("Snooze") and hasClickAction()).performClick()
        // The hour-ahead alarm has been replaced once the next trigger falls within 30 minutes of
        // snoozing; a 15-minute snooze lands at about +15 minutes.
        waitFor { alarmManager.nextAlarmClock!!.triggerTime < snoozedAt + 30 * 60_000L }
        assertFalse(shadowOf(vibrator).isVibrating)
        val snoozeTrigger = alarmManager.nextAlarmClock!!.triggerTime
        // 15 minutes, with up to 10 s allowed for the time between the click and the rescheduling.
        assertTrue(snoozeTrigger - snoozedAt in 15 * 60_000L..15 * 60_000L + 10_000L)
        waitFor { runBlocking { store.settingsFlow.first().alarmScheduledEpochMillis } == snoozeTrigger }
        // Closes the first activity before the second ring, so only one alarm screen is open at a
        // time.
        ring.close()

        // Without a stored sound the default alarm sound plays; Dismiss stops the ringing and sets
        // the repeating alarm on its next repeat day.
        runBlocking { store.setAlarmSound(null, null) }
        // Reusing the snooze trigger as the fire time keeps the second ring in the future.
        val second = ringAlarmAt(snoozeTrigger)
        // The !! requires the player to exist by the time vibration has started.
        val secondPlayer = playerOf(second)!!
        assertEquals(DataSource.toDataSource(context, defaultSound), shadowOf(secondPlayer).dataSource)
        compose.onNode(hasText("Dismiss") and hasClickAction()).performClick()
        // The repeat day set above makes tomorrow at 06:00 the only valid next alarm.
        val next = epoch(tomorrow.atTime(LocalTime.of(6, 0)))
        waitFor { alarmManager.nextAlarmClock!!.triggerTime == next }
        assertFalse(shadowOf(vibrator).isVibrating)
        // END is the shadow player's state after release, so Dismiss released the player as well
        // as stopping it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(secondPlayer).state)
        waitFor { runBlocking { store.settingsFlow.first().alarmScheduledEpochMillis } == next }
        // Closing the scenario ends the second alarm screen before the next test clears the store.
        second.close()
    }
}
