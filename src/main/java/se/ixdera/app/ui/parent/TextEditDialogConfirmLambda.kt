/*
 * Hands onConfirm the current textState value with surrounding whitespace trimmed; the state
 * itself stays unchanged.
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState

internal class TextEditDialogConfirmLambda(
    private val onConfirm: (String) -> Unit,
    private val textState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onConfirm(textState.value.trim())
    }
}
