/*
 * On confirm, hands onConfirm the value fixed at construction, possibly null.
 */
package se.ixdera.app.ui.parent

internal class TimerEditDialogConfirmLambda(
    private val onConfirm: (Int?) -> Unit,
    private val value: Int?,
) : () -> Unit {
    override fun invoke() {
        onConfirm(value)
    }
}
