/*
 * Tests bedtime and focus reminders end to end: a scheduler arms an exact alarm, the test fires
 * that alarm's PendingIntent through Robolectric's shadow AlarmManager, and the receiver posts a
 * notification, arms the next alarm and stores its trigger in SettingsDataStore. The boot test
 * sends ACTION_BOOT_COMPLETED twice with different settings. Each time it reads back which alarms
 * exist and which stored schedules were cleared. The tests share the preference store and the
 * shadow alarm list, so setUp empties the store first. Each firing also waits for the asynchronous
 * re-arm before anything is asserted.
 */
package com.garverex.app.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.garverex.app.AlarmAlertActivity
import com.garverex.app.BedtimeReminderReceiver
import com.garverex.app.RhythmGuidanceReminderReceiver
import com.garverex.app.data.preferences.SettingsDataStore
import com.garverex.app.data.preferences.garveRexSettingsDataStore
import com.garverex.app.domain.model.BedtimeReminderTone
import com.garverex.app.domain.model.LocalisationLanguage
import com.garverex.app.domain.model.RhythmGuidanceType
import com.garverex.app.util.BedtimeReminderCopy
import com.garverex.app.util.BedtimeReminderScheduler
import com.garverex.app.util.RhythmGuidanceReminderScheduler
import com.garverex.app.waitFor
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** J10/J11: bedtime and focus reminders through their schedulers and receivers; restoring after boot. */
@RunWith(RobolectricTestRunner::class)
class ReminderAndBootTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = SettingsDataStore(context)
    private val alarmManager: AlarmManager = context.getSystemService(AlarmManager::class.java)!!
    private val notificationManager: NotificationManager = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Clears every stored preference so values written by another test cannot leak in, and lets
     * the shadow AlarmManager report that exact alarms may be scheduled.
     */
    @Before
    fun setUp() = runBlocking<Unit> {
        context.garveRexSettingsDataStore.edit { it.clear() }
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /**
     * Converts in the default zone to epoch milliseconds, the form in which the schedulers return
     * triggers and the shadow records them.
     */
    private fun epoch(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Polls for up to 10 seconds, long enough for the asynchronous writes made by receivers.
     */
    private fun waitFor(condition: () -> Boolean) = waitFor("the condition", 10_000, condition)

    /** The first time-of-day after now (plus a minute) on one of the days, as the schedulers count. */
    private fun nextAt(time: LocalTime, days: Set<DayOfWeek> = emptySet()): Long {
        // The extra minute makes a time less than a minute away count as passed: at 23:39:30 with
        // a time of 23:40, now becomes 23:40:30, today's 23:40 is not after it, and the sequence
        // steps to tomorrow, or to the next allowed weekday when days is not empty.
        val now = LocalDateTime.now().plusMinutes(1)
        return epoch(generateSequence(now.toLocalDate().atTime(time)) { it.plusDays(1) }
            .first { it.isAfter(now) && (days.isEmpty() || it.dayOfWeek in days) })
    }

    /** Fires the earliest pending alarm the way the system would and waits until the receiver has set the next. */
    private fun fireNextAlarm() {
        // nextScheduledAlarm removes the earliest alarm from the shadow's list, unlike
        // peekNextScheduledAlarm, so after the send the list stays empty until the receiver arms a
        // new one; the wait below relies on no other alarm being pending.
        val fired = shadowOf(alarmManager).nextScheduledAlarm
        fired!!.operation!!.send()
        waitFor { shadowOf(alarmManager).scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun bedtimeReminderComesLeadMinutesBeforeBedtimeOnTheNextRepeatDayAndItsReceiverPostsAndReArms() {
        runBlocking {
            store.setBedtimeReminderEnabled(true)
            store.setBedtimeReminderLeadMinutes(30)
            store.setBedtimeReminderRepeatDays(setOf(DayOfWeek.WEDNESDAY))
            store.setBedtimeReminderTone(BedtimeReminderTone.MINIMAL)
            store.setLanguage(LocalisationLanguage.SPANISH)
        }
        val settings = runBlocking { store.settingsFlow.first() }
        val copy = BedtimeReminderCopy.build(settings.language, settings.bedtimeReminderTone, "23:40", "00:10")
        // Monday 14 Dec 2026 at noon: a 00:10 bedtime with a 30 minute lead wraps to 23:40 on Wednesday.
        val monday = LocalDateTime.of(2026, 12, 14, 12, 0)
        // The scheduler takes now as a parameter, so the first trigger is computed against a fixed
        // Monday and can be compared with an exact date.
        val trigger = BedtimeReminderScheduler(context)
            .scheduleNextReminder(settings, LocalTime.of(0, 10), copy.title, copy.body, now = monday)
        assertEquals(epoch(LocalDateTime.of(2026, 12, 16, 23, 40)), trigger)
        assertEquals(trigger, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)

        // The receiver computes the next reminder from the real clock, not the fixed Monday, so
        // the expected value comes from nextAt with the Wednesday filter.
        fireNextAlarm()
        val expectedNext = nextAt(LocalTime.of(23, 40), setOf(DayOfWeek.WEDNESDAY))
        assertEquals(expectedNext, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)
        // The receiver stores the new trigger asynchronously, so the settings flow is polled until
        // it matches.
        waitFor { runBlocking { store.settingsFlow.first().bedtimeReminderScheduledEpochMillis } == expectedNext }
        // The next one carries copy the receiver built from the stored tone and language.
        notificationManager.cancelAll()
        // The first firing already posted a notification; cancelling it just above lets single()
        // see only this second one.
        fireNextAlarm()
        val posted = shadowOf(notificationManager).allNotifications.single()
        // The Spanish MINIMAL copy; its body names the 00:10 bedtime, not the 23:40 reminder time.
        assertEquals("Hora de dormir", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Hora sugerida para dormir: 00:10.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun focusReminderComesLeadMinutesBeforeItsTargetAndItsReceiverPostsAndReArms() {
        runBlocking { store.setRhythmGuidanceRemindersEnabled(true) }
        // At 09:55 the 09:50 reminder of a 10:00 focus target has passed, so it moves to tomorrow.
        val trigger = RhythmGuidanceReminderScheduler(context).scheduleNextReminder(
            RhythmGuidanceType.FOCUS, LocalTime.of(10, 0), 10, "Focus soon", "Focus at 10:00.",
            now = LocalDateTime.of(2026, 12, 14, 9, 55)
        )
        // 10:00 less the 10 minute lead is 09:50, which is earlier than 09:55, so the trigger
        // lands on 15 December.
        assertEquals(epoch(LocalDateTime.of(2026, 12, 15, 9, 50)), trigger)

        // The posted title is the one handed to the scheduler, so it travels with the alarm.
        fireNextAlarm()
        val posted = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Focus soon", posted.extras.getString(Notification.EXTRA_TITLE))
        // As in the bedtime test, the re-armed trigger is the next 09:50 on any day, counted from
        // the real clock.
        val expectedNext = nextAt(LocalTime.of(9, 50))
        assertEquals(expectedNext, shadowOf(alarmManager).peekNextScheduledAlarm()!!.triggerAtTime)
        waitFor { runBlocking { store.settingsFlow.first().rhythmGuidanceFocusScheduledEpochMillis } == expectedNext }
    }

    @Test
    fun bootReArmsWhatIsEnabledAndNothingThatIsNot() {
        // Tomorrow's weekday is the only repeat day, so the alarm's next ring is tomorrow at 06:30
        // whatever today is.
        val tomorrow = LocalDate.now().plusDays(1)
        // An enabled repeating alarm; reminders off, with stale stored schedules.
        runBlocking {
            store.setAlarmEnabled(true)
            store.setAlarmTargetTime("06:30")
            store.setAlarmRepeatDays(setOf(tomorrow.dayOfWeek))
            // The stale 1L epochs give boot something to clear; the focus schedule returning to
            // null is what the wait below watches for.
            store.setBedtimeReminderSuggestedTime("23:00")
            store.setBedtimeReminderScheduledEpoch(1L)
            store.setRhythmGuidanceFocusSchedule(1L, "10:00")
        }
        // setPackage makes the broadcast explicit to this app, so the app's own boot receiver gets
        // it.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        waitFor { runBlocking { store.settingsFlow.first().rhythmGuidanceFocusScheduledEpochMillis } == null }
        // The alarm is armed as an alarm clock, so it shows up as nextAlarmClock at tomorrow's
        // 06:30.
        assertEquals(epoch(tomorrow.atTime(6, 30)), alarmManager.nextAlarmClock?.triggerTime)
        // Exactly one pending alarm, which opens AlarmAlertActivity; no reminder receiver was
        // armed.
        assertEquals(listOf(AlarmAlertActivity::class.java.name),
            shadowOf(alarmManager).scheduledAlarms.map { shadowOf(it.operation).savedIntent.component?.className })
        assertNull(runBlocking { store.settingsFlow.first().bedtimeReminderScheduledEpochMillis })

        // A disabled alarm is left alone while the enabled reminders are restored.
        while (shadowOf(alarmManager).peekNextScheduledAlarm() != null) shadowOf(alarmManager).nextScheduledAlarm
        // The loop just above pops every pending alarm, so the counts after the second boot see
        // only what that boot arms.
        runBlocking {
            store.setAlarmEnabled(false)
            store.setBedtimeReminderEnabled(true)
            store.setRhythmGuidanceRemindersEnabled(true)
            store.setRhythmGuidanceFocusSchedule(1L, "10:00")
            store.setRhythmGuidanceRestSchedule(1L, "15:00")
        }
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        // The rest schedule moving off 1L shows boot reached the reminders; the next wait then
        // lets all three alarms land.
        waitFor { runBlocking { store.settingsFlow.first().rhythmGuidanceRestScheduledEpochMillis } != 1L }
        waitFor { shadowOf(alarmManager).scheduledAlarms.size == 3 }
        assertNull(alarmManager.nextAlarmClock)
        // Keyed by receiver class, so the two rhythm-guidance alarms share one key and only one of
        // them survives; the map is used only for the bedtime trigger.
        val armed = shadowOf(alarmManager).scheduledAlarms.associate { shadowOf(it.operation).savedIntent.component?.className to it.triggerAtTime }
        val pending = shadowOf(alarmManager).scheduledAlarms.mapNotNull { shadowOf(it.operation).savedIntent.component?.className }
        assertEquals(listOf(BedtimeReminderReceiver::class.java.name, RhythmGuidanceReminderReceiver::class.java.name,
            RhythmGuidanceReminderReceiver::class.java.name), pending.sorted())
        // 22:30 is 30 minutes before the stored 23:00 suggested time.
        assertEquals(nextAt(LocalTime.of(22, 30)), armed[BedtimeReminderReceiver::class.java.name])
        // The focus and rest alarms fall 10 minutes before their 10:00 and 15:00 targets; they are
        // checked among all trigger times because the map keeps only one of them.
        assertTrue(shadowOf(alarmManager).scheduledAlarms.map { it.triggerAtTime }
            .containsAll(listOf(nextAt(LocalTime.of(9, 50)), nextAt(LocalTime.of(14, 50)))))
    }
}
