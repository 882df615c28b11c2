/*
 * Groups a routine's current, next and later steps with its completion counts.
 */
package se.ixdera.app.domain

import se.ixdera.app.model.RoutineStep

data class RoutineProgress(
    val current: RoutineStep?,
    val next: RoutineStep?,
    val later: RoutineStep?,
    val completedCount: Int,
    val totalCount: Int,
)
