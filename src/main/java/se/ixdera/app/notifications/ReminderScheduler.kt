package se.ixdera.app.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import se.ixdera.app.R
import se.ixdera.app.data.RoutineRepository
import se.ixdera.app.domain.nextRoutineFor

/**
 * Keeps one alarm at the start of the next routine; ReminderReceiver posts the reminder and sets
 * the following alarm.
 */
object ReminderScheduler {
    const val CHANNEL_ID = "routine_reminders"
    const val EXTRA_TITLE = "title"
    const val EXTRA_START = "start"

    fun update(context: Context, enabled: Boolean) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        if (!enabled) {
            alarmManager.cancel(alarmIntent(context, Intent(context, ReminderReceiver::class.java)))
            return
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = context.getString(R.string.notification_channel_description) }
        )
        val now = LocalDateTime.now()
        val routine = nextRoutineFor(RoutineRepository(context).state.value.routines, now.dayOfWeek, now.toLocalTime()) ?: return
        // The first day from today on where the routine is active and its start is still ahead.
        val start = (0L..7L).map { now.toLocalDate().plusDays(it).atTime(LocalTime.parse(routine.startTime)) }
            .firstOrNull { it.dayOfWeek in routine.activeWeekdays && it.isAfter(now) } ?: return
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(EXTRA_TITLE, routine.title)
            .putExtra(EXTRA_START, routine.startTime)
        alarmManager.set(AlarmManager.RTC_WAKEUP, start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarmIntent(context, intent))
    }

    private fun alarmIntent(context: Context, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
