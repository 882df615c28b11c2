/*
 * Describes a routine's identity, schedule and weekdays, without any steps.
 */
package se.ixdera.app.model

import java.time.DayOfWeek

data class RoutineDefinition(
    val id: RoutineId,
    val title: String,
    val startTime: String,
    val endTime: String,
    val activeWeekdays: Set<DayOfWeek>,
)
