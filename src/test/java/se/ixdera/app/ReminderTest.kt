/*
 * Drives the parent-mode reminder switch in a Robolectric run. Switching it on schedules an alarm
 * at the start of the routine's next active day. Delivering that alarm posts a notification named
 * after the routine and schedules the next one. Switching it off cancels it.
 */
package se.ixdera.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.ixdera.app.notifications.ReminderReceiver

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeActivities()

    @Test
    fun switchSchedulesFiresAndCancelsReminders() {
        // The routine runs only on tomorrow's weekday from 00:00, so the first alarm must fall at
        // midnight tomorrow in the system zone.
        val tomorrow = LocalDate.now().plusDays(1)
        testRoutine("Ett", days = setOf(tomorrow.dayOfWeek))
        launch()
        rule.openParentMode()
        // onNode fails unless exactly one node matches, so the parent screen must hold a single
        // toggleable node, the reminder switch.
        rule.onNode(isToggleable()).performClick()
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val alarms = shadowOf(alarmManager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(tomorrow.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtMs)

        // Cancel the alarm first, so that an alarm seen afterwards can only come from the receiver
        // scheduling a new one.
        alarmManager.cancel(alarm.operation!!)
        assertNull(alarms.peekNextScheduledAlarm())
        // Delivers the PendingIntent's saved intent to the receiver, as the system would when the
        // alarm went off.
        ReminderReceiver().onReceive(context, shadowOf(alarm.operation).savedIntent)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Test", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tomorrow is still the only matching day, so the rescheduled alarm lands on the same
        // instant.
        assertEquals(alarm.triggerAtMs, alarms.peekNextScheduledAlarm()!!.triggerAtMs)

        rule.onNode(isToggleable()).performClick()
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
