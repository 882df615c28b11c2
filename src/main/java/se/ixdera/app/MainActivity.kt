package se.ixdera.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import se.ixdera.app.ui.IxdeRaApp
import se.ixdera.app.ui.theme.ixdeRaColorScheme

class MainActivity : ComponentActivity() {
    // The factory is given the application explicitly, so the view model always reads this
    // application's preferences.
    private val viewModel: IxdeRaViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    // Reminders stay switched on whatever the answer; without the permission they are not shown.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            MaterialTheme(colorScheme = ixdeRaColorScheme) {
                IxdeRaApp(
                    state = state,
                    onMarkDone = viewModel::markDone,
                    onChoose = viewModel::choose,
                    onAcknowledgeChange = viewModel::acknowledgeChange,
                    onAddRoutine = viewModel::addRoutine,
                    onUpdateRoutine = viewModel::updateRoutine,
                    onRemoveRoutine = viewModel::removeRoutine,
                    onUpdateDefaultTitle = viewModel::updateDefaultTitle,
                    onUpdatePictogram = viewModel::updatePictogram,
                    onUpdatePlannedTime = viewModel::updatePlannedTime,
                    onUpdateTimerMinutes = viewModel::updateTimerMinutes,
                    onAddStep = viewModel::addStep,
                    onMoveStep = viewModel::moveStep,
                    onRemoveStep = viewModel::removeStep,
                    onChangeToday = viewModel::changeToday,
                    onClearTodayChange = viewModel::clearTodayChange,
                    onResetToday = viewModel::resetToday,
                    onVerifyParentPin = viewModel::isParentPinValid,
                    onUpdateParentPin = viewModel::updateParentPin,
                    onImportPhoto = viewModel::importPhoto,
                    onRemovePhoto = viewModel::removePhoto,
                    onUpdateNotifications = { enabled ->
                        if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        viewModel.updateNotifications(enabled)
                    }
                )
            }
        }
    }
}
