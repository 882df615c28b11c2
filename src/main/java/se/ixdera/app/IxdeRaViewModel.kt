/*
 * Each method forwards to one RoutineRepository built from the application, and screens observe
 * that repository's state flow directly. Most calls return whatever the repository returns. Photo
 * import runs asynchronously in viewModelScope, so it is cancelled if the view model is cleared.
 * The notification setting is sent to both the repository and ReminderScheduler.
 */
package se.ixdera.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.time.DayOfWeek
import se.ixdera.app.data.RoutineRepository
import se.ixdera.app.model.AppState
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.RoutineId
import se.ixdera.app.notifications.ReminderScheduler

class IxdeRaViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = RoutineRepository(application)
    /**
     * This is the repository's own flow reference, so changes made through any of the forwarding
     * calls below reach collectors with no extra wiring here.
     */
    val state: StateFlow<AppState> = repository.state

    fun markDone(stepId: String) = repository.markDone(stepId)
    fun choose(stepId: String, choice: String) = repository.choose(stepId, choice)
    fun acknowledgeChange(stepId: String) = repository.acknowledgeChange(stepId)
    fun addRoutine(title: String, startTime: String, endTime: String, activeWeekdays: Set<DayOfWeek>) = repository.addRoutine(title, startTime, endTime, activeWeekdays)
    fun updateRoutine(routineId: RoutineId, title: String, startTime: String, endTime: String, activeWeekdays: Set<DayOfWeek>) = repository.updateRoutine(routineId, title, startTime, endTime, activeWeekdays)
    fun removeRoutine(routineId: RoutineId) = repository.removeRoutine(routineId)
    fun updateDefaultTitle(stepId: String, title: String) = repository.updateDefaultTitle(stepId, title)
    fun updatePictogram(stepId: String, pictogram: Pictogram) = repository.updatePictogram(stepId, pictogram)
    fun updatePlannedTime(stepId: String, time: String?) = repository.updatePlannedTime(stepId, time)
    fun updateTimerMinutes(stepId: String, minutes: Int?) = repository.updateTimerMinutes(stepId, minutes)
    fun addStep(routineId: RoutineId, title: String, pictogram: Pictogram, plannedTime: String?, timerMinutes: Int?) = repository.addStep(routineId, title, pictogram, plannedTime, timerMinutes)
    fun moveStep(stepId: String, direction: Int) = repository.moveStep(stepId, direction)
    fun removeStep(stepId: String) = repository.removeStep(stepId)
    fun changeToday(stepId: String, title: String, pictogram: Pictogram) = repository.changeToday(stepId, title, pictogram)
    fun clearTodayChange(stepId: String) = repository.clearTodayChange(stepId)
    fun resetToday(routineId: RoutineId) = repository.resetToday(routineId)
    fun isParentPinValid(pin: String) = repository.isParentPinValid(pin)
    fun updateParentPin(pin: String) = repository.updateParentPin(pin)
    fun importPhoto(stepId: String, uri: Uri) {
        // This method returns before the import finishes, so callers cannot tell from its return
        // when the photo is in place.
        viewModelScope.launch { repository.importPhoto(stepId, uri) }
    }
    fun removePhoto(stepId: String) = repository.removePhoto(stepId)

    fun updateNotifications(enabled: Boolean) {
        // The repository and the scheduler get the same flag in this order, so the stored setting
        // and the scheduled reminders are kept in step.
        repository.updateNotifications(enabled)
        ReminderScheduler.update(getApplication(), enabled)
    }
}
