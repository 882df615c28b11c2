/*
 * Stores each edited time text in timeState after passing it through timeInput.
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState

internal class TimeEditDialogTimeLambda(
    private val timeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        timeState.value = timeInput(it)
    }
}
