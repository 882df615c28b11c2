/*
 * Works out what routine screens show from plain routine data: progress through the steps, which
 * routines run now or come next in the week, and countdowns to the next timed step or to fixed
 * morning deadlines. Times are stored as strings and read with LocalTime.parse. A time that fails
 * to parse makes its routine or step not count.
 */
package se.ixdera.app.domain

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import se.ixdera.app.model.Routine

fun Routine.progress(): RoutineProgress {
    // The first unfinished step is current, and the two after it are next and later. When every
    // step is done, or there are none, all three are null. completedCount also counts done steps
    // that come after the current one.
    val first = steps.indexOfFirst { !it.isDone }
    return RoutineProgress(
        current = if (first >= 0) steps[first] else null,
        next = if (first >= 0) steps.getOrNull(first + 1) else null,
        later = if (first >= 0) steps.getOrNull(first + 2) else null,
        completedCount = steps.count { it.isDone },
        totalCount = steps.size,
    )
}

fun activeRoutinesFor(routines: List<Routine>, weekday: DayOfWeek, time: LocalTime): List<Routine> {
    return routines
        .filter { weekday in it.activeWeekdays && time.isActiveAt(it.startTime, it.endTime) }
        .sortedBy { it.startTime }
}

fun nextRoutineFor(routines: List<Routine>, weekday: DayOfWeek, time: LocalTime): Routine? {
    // Searches today and the next six days. For example, on Friday at 09:00 a Friday routine
    // starting 08:00 is skipped, and a Monday routine is found at offset 3 if no day in between
    // has one.
    for (offset in 0..6) {
        val targetDay = weekday.plus(offset.toLong())
        // On the current day only routines that have not started yet count.
        val candidate = routines
            .filter { targetDay in it.activeWeekdays }
            .filter { if (offset > 0) true else parseClockTime(it.startTime)?.let { start -> time.isBefore(start) } == true }
            .minByOrNull { it.startTime }
        if (candidate != null) return candidate
    }
    return null
}

private fun LocalTime.isActiveAt(startTime: String, endTime: String): Boolean {
    val start = parseClockTime(startTime) ?: return false
    val end = parseClockTime(endTime) ?: return false
    return !isBefore(start) && isBefore(end)
}

fun Routine.nextTimedCountdown(now: LocalDateTime): CountdownPresentation? {
    // Only unfinished steps whose planned time is still later today qualify. At 07:40, a step
    // planned for 08:10 gives 1800 seconds and progress 1.0, which falls to 0.5 at 07:55.
    val step = steps.firstOrNull { step ->
        if (step.isDone) return@firstOrNull false
        val planned = step.template.plannedTime?.let(::parseClockTime) ?: return@firstOrNull false
        now.toLocalTime().isBefore(planned)
    } ?: return null
    val planned = step.template.plannedTime?.let(::parseClockTime) ?: return null
    val target = now.toLocalDate().atTime(planned)
    val seconds = Duration.between(now, target).seconds.coerceAtLeast(0)
    return CountdownPresentation(
        label = "Nästa: ${step.title} ${step.template.plannedTime}",
        secondsRemaining = seconds,
        progress = (seconds / 1800f).coerceIn(0f, 1f),
    )
}

private fun parseClockTime(value: String): LocalTime? = runCatching { LocalTime.parse(value) }.getOrNull()

fun morningCountdown(now: LocalDateTime): CountdownPresentation? {
    val time = now.toLocalTime()
    val clothesTime = LocalTime.of(7, 45)
    val departureTime = LocalTime.of(8, 15)
    val target: LocalTime
    val label: String
    val total: Long
    when {
        // Before 07:45 it counts toward 07:45 on a 15-minute scale, then toward 08:15 on a
        // 30-minute scale. At 07:40 that is 300/900, so progress is about 0.33. At 08:15 or later
        // it returns null.
        time.isBefore(clothesTime) -> {
            target = clothesTime
            label = "Till kläder 07:45"
            total = 15 * 60L
        }
        time.isBefore(departureTime) -> {
            target = departureTime
            label = "Till skolan 08:15"
            total = 30 * 60L
        }
        else -> return null
    }
    val seconds = Duration.between(now, now.toLocalDate().atTime(target)).seconds.coerceAtLeast(0)
    return CountdownPresentation(label, seconds, (seconds / total.toFloat()).coerceIn(0f, 1f))
}
