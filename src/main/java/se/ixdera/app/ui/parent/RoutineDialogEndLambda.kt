/*
 * Stores each edited end-time text in endState after passing it through timeInput.
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState

internal class RoutineDialogEndLambda(
    private val endState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        endState.value = timeInput(it)
    }
}
