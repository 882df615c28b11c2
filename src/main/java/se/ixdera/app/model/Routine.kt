/*
 * Describes one routine with its time window, active weekdays and ordered steps.
 */
package se.ixdera.app.model

import java.time.DayOfWeek

data class Routine(
    val id: RoutineId,
    val title: String,
    val startTime: String,
    val endTime: String,
    val activeWeekdays: Set<DayOfWeek>,
    val steps: List<RoutineStep>,
)
