/*
 * Keeps only digits and at most two of them, so input "1a23" is stored as "12".
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState

internal class TimerEditDialogMinutesLambda(
    private val minutesState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        minutesState.value = it.filter { c -> c.isDigit() }.take(2)
    }
}
