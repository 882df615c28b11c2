/*
 * Copies each edited text into textState unchanged; trimming happens only at confirm.
 */
package se.ixdera.app.ui.parent

import androidx.compose.runtime.MutableState

internal class TextEditDialogTextLambda(
    private val textState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        textState.value = it
    }
}
