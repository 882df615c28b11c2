/*
 * Replaces weekdaysState with each received weekday set as a whole; an empty set is stored too.
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState
import java.time.DayOfWeek

internal class RoutineDialogWeekdaysLambda(
    private val weekdaysState: MutableState<Set<DayOfWeek>>,
) : (Set<DayOfWeek>) -> Unit {
    override fun invoke(it: Set<DayOfWeek>) {
        weekdaysState.value = it
    }
}
