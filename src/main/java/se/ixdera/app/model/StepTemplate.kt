/*
 * Immutable definition of a routine step, where the planned time, timer and choices default to
 * null or an empty list when omitted.
 */
package se.ixdera.app.model

data class StepTemplate(
    val id: String,
    val routineId: RoutineId,
    val defaultTitle: String,
    val defaultPictogram: Pictogram,
    val plannedTime: String? = null,
    val defaultTimerMinutes: Int? = null,
    val choices: List<String> = emptyList()
)
