/*
 * On confirm, sends the edited time to onConfirm, or null when it is empty or only whitespace.
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState

internal class TimeEditDialogConfirmLambda(
    private val onConfirm: (String?) -> Unit,
    private val timeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(timeState.value.ifBlank { null })
    }
}
