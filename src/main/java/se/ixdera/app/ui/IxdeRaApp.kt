/*
 * Top-level Compose UI that shows either the child screen or the parent screen over the given
 * AppState, passing each callback unchanged to the screen that uses it. Entering parent mode goes
 * through a PIN dialog whose check is left to onVerifyParentPin, and only a true result closes the
 * dialog and switches mode. Photo picking is owned here: the parent screen names a step, the
 * system image picker is launched, and the chosen image goes to onImportPhoto with that step id.
 * Mode, dialog visibility and the pending photo target are saveable, so they survive activity
 * recreation.
 */
package se.ixdera.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import se.ixdera.app.model.AppState
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.RoutineId
import se.ixdera.app.ui.child.ChildScreen
import se.ixdera.app.ui.parent.ParentScreen

/**
 * Holds no model data itself: everything shown comes from state, and every model change goes out
 * through a callback, so the caller must supply a new AppState for the screens to update.
 */
@Composable
fun IxdeRaApp(
    state: AppState,
    onMarkDone: (String) -> Unit,
    onChoose: (String, String) -> Unit,
    onAcknowledgeChange: (String) -> Unit,
    onAddRoutine: (String, String, String, Set<DayOfWeek>) -> Unit,
    onUpdateRoutine: (RoutineId, String, String, String, Set<DayOfWeek>) -> Unit,
    onRemoveRoutine: (RoutineId) -> Unit,
    onUpdateDefaultTitle: (String, String) -> Unit,
    onUpdatePictogram: (String, Pictogram) -> Unit,
    onUpdatePlannedTime: (String, String?) -> Unit,
    onUpdateTimerMinutes: (String, Int?) -> Unit,
    onAddStep: (RoutineId, String, Pictogram, String?, Int?) -> Unit,
    onMoveStep: (String, Int) -> Unit,
    onRemoveStep: (String) -> Unit,
    onChangeToday: (String, String, Pictogram) -> Unit,
    onClearTodayChange: (String) -> Unit,
    onResetToday: (RoutineId) -> Unit,
    onVerifyParentPin: (String) -> Boolean,
    onUpdateParentPin: (String) -> Unit,
    onImportPhoto: (String, Uri) -> Unit,
    onRemovePhoto: (String) -> Unit,
    onUpdateNotifications: (Boolean) -> Unit
) {
    // False shows the child screen; it becomes true only after a verified PIN and returns to false
    // through onExit or the system back button.
    var parentMode by rememberSaveable { mutableStateOf(false) }
    // Set when the child screen asks for parent mode, cleared on dismiss or on a correct PIN; a
    // wrong PIN leaves it true so the dialog stays open.
    var showPinDialog by rememberSaveable { mutableStateOf(false) }
    // Holds the step the picker was opened for. Saveable, so a photo picked while the activity is
    // recreated still reaches its step.
    var photoTargetId by rememberSaveable { mutableStateOf<String?>(null) }

    // The result callback reads photoTargetId from saved state when the result arrives, so it gets
    // the id stored by onPickPhoto just before launch.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val target = photoTargetId
        // A null uri means the picker was closed without a choice, so nothing is imported.
        if (target != null && uri != null) onImportPhoto(target, uri)
        // Cleared whether or not an image was chosen, so no step id lingers after the picker
        // session ends.
        photoTargetId = null
    }

    // Systemets bakåtknapp lämnar vuxenläget och går tillbaka till barnläget.
    BackHandler(enabled = parentMode) { parentMode = false }

    // The PIN dialog is composed after this Surface, so it appears over the child screen that
    // requested it.
    Surface {
        if (parentMode) {
            ParentScreen(
                state = state,
                onExit = { parentMode = false },
                onAdd = onAddRoutine,
                onUpdate = onUpdateRoutine,
                onRemove = onRemoveRoutine,
                onUpdateDefaultTitle = onUpdateDefaultTitle,
                onUpdatePictogram = onUpdatePictogram,
                onUpdatePlannedTime = onUpdatePlannedTime,
                onUpdateTimerMinutes = onUpdateTimerMinutes,
                onAddStep = onAddStep,
                onMoveStep = onMoveStep,
                onRemoveStep = onRemoveStep,
                onChangeToday = onChangeToday,
                onClearTodayChange = onClearTodayChange,
                onResetToday = onResetToday,
                onPickPhoto = { stepId ->
                    photoTargetId = stepId
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                onRemovePhoto = onRemovePhoto,
                onUpdateNotifications = onUpdateNotifications,
                onUpdateParentPin = onUpdateParentPin
            )
        } else {
            // The child screen's only route into parent mode is asking for the PIN dialog.
            ChildScreen(
                state = state,
                onMarkDone = onMarkDone,
                onChoose = onChoose,
                onAcknowledgeChange = onAcknowledgeChange,
                onParentRequested = { showPinDialog = true }
            )
        }
    }

    if (showPinDialog) {
        ParentPinDialog(
            onDismiss = { showPinDialog = false },
            onConfirmed = { pin ->
                val verified = onVerifyParentPin(pin)
                if (verified) {
                    showPinDialog = false
                    // Turning parent mode on also enables the BackHandler above.
                    parentMode = true
                }
                verified
            }
        )
    }
}

/**
 * Collects up to four digits and asks onConfirmed whether they are correct; a false answer marks
 * the field as an error until the next edit.
 */
@Composable
private fun ParentPinDialog(
    onDismiss: () -> Unit,
    onConfirmed: (String) -> Boolean
) {
    // When the parent stops showing the dialog it leaves composition and this saved state is
    // dropped, so each opening starts with an empty field.
    var pin by rememberSaveable { mutableStateOf("") }
    var invalidPin by rememberSaveable { mutableStateOf(false) }

    // Tapping outside the dialog or pressing back calls onDismiss, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { invalidPin = !onConfirmed(pin) }
            ) {
                Text("Öppna")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text("Avbryt")
            }
        },
        icon = { Icon(Icons.Filled.Lock, contentDescription = null) },
        title = { Text("Vuxenläge") },
        text = {
            Column {
                Text("Skriv din fyrsiffriga PIN-kod.")
                // Input is cleaned on every change, for example pasting 12a345 keeps 1234, and any
                // edit also clears the error flag.
                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        // Endast siffror, högst fyra tecken.
                        pin = it.filter(Char::isDigit).take(4)
                        invalidPin = false
                    },
                    label = { Text("PIN-kod") },
                    singleLine = true,
                    isError = invalidPin,
                    supportingText = if (invalidPin) {
                        { Text("Fel PIN-kod") }
                    } else null,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                )
            }
        }
    )
}
