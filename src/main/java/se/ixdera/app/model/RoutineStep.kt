/*
 * Immutable state of one routine step, pairing its StepTemplate with the current title, pictogram,
 * timer, completion and change-tracking fields.
 */
package se.ixdera.app.model

data class RoutineStep(
    val template: StepTemplate,
    val title: String,
    val photoPath: String?,
    val pictogram: Pictogram,
    val timerMinutes: Int?,
    val isDone: Boolean,
    val isChangedToday: Boolean,
    val originalTitle: String?,
    val changeAcknowledged: Boolean,
    val changePictogram: Pictogram?,
    val selectedChoice: String?
)
