/*
 * Stores each edited start-time text in startState after passing it through timeInput.
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState

internal class RoutineDialogStartLambda(
    private val startState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        startState.value = timeInput(it)
    }
}
