/*
 * Writes each edited routine name into nameState unchanged, with no trimming or filtering.
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState

internal class RoutineDialogNameLambda(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it
    }
}
