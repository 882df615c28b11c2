/*
 * Keeps the app's routines, their steps and each step's daily progress in one private
 * SharedPreferences file, and publishes a rebuilt AppState snapshot through a StateFlow. Each
 * public mutator checks its input, writes preferences with apply(), then calls refresh(), which
 * reads everything back through buildState(); apply() updates the in-memory map at once, so the
 * rebuild sees the new values. Routine definitions and per-routine step lists are stored as JSON
 * strings and fall back to RoutineCatalog when absent or unparseable. Per-day flags embed today's
 * ISO date in their keys, so they stop matching once the date changes.
 */
package se.ixdera.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import se.ixdera.app.model.AppState
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.Routine
import se.ixdera.app.model.RoutineCatalog
import se.ixdera.app.model.RoutineDefinition
import se.ixdera.app.model.RoutineId
import se.ixdera.app.model.RoutineStep
import se.ixdera.app.model.StepTemplate

class RoutineRepository(private val context: Context) {
    private val preferences = context.getSharedPreferences("ixdera", Context.MODE_PRIVATE)
    /**
     * Must stay below the preferences field, because buildState() reads preferences while the
     * object is still being constructed.
     */
    private val mutableState = MutableStateFlow(buildState())
    val state = mutableState.asStateFlow()

    /**
     * Rebuilds the whole snapshot from storage rather than patching it, so any write made through
     * this class shows up after the call.
     */
    fun refresh() {
        mutableState.value = buildState()
    }

    fun markDone(stepId: String) {
        preferences.edit()
            .putBoolean(doneKey(stepId), true)
            .apply()
        refresh()
    }

    /**
     * Recording a choice also marks the step done for today, so a choice step needs no separate
     * markDone call.
     */
    fun choose(stepId: String, choice: String) {
        preferences.edit()
            .putString(choiceKey(stepId), choice)
            .putBoolean(doneKey(stepId), true)
            .apply()
        refresh()
    }

    fun acknowledgeChange(stepId: String) {
        preferences.edit()
            .putBoolean(changeAcknowledgedKey(stepId), true)
            .apply()
        refresh()
    }

    /**
     * Input that is rejected is ignored silently, with no error. For example, start "22:00" and
     * end "06:00" fails isValidPeriod because a period cannot cross midnight. The "custom_" UUID
     * id keeps new routines from colliding with catalog ids.
     */
    fun addRoutine(title: String, startTime: String, endTime: String, activeWeekdays: Set<DayOfWeek>) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank() || activeWeekdays.isEmpty() || !isValidPeriod(startTime, endTime)) return
        // If nothing is saved yet, this list is the catalog defaults, so the first add persists
        // those defaults together with the new routine.
        val nextRoutines = routineDefinitions().toMutableList()
        nextRoutines.add(
            RoutineDefinition(
                id = RoutineId("custom_${UUID.randomUUID()}"),
                title = cleanTitle,
                startTime = startTime,
                endTime = endTime,
                activeWeekdays = activeWeekdays
            )
        )
        saveRoutineDefinitions(nextRoutines)
        refresh()
    }

    fun updateRoutine(routineId: RoutineId, title: String, startTime: String, endTime: String, activeWeekdays: Set<DayOfWeek>) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank() || activeWeekdays.isEmpty() || !isValidPeriod(startTime, endTime)) return
        // An unknown routineId changes nothing, but the list is still saved and the state
        // refreshed.
        val nextRoutines = routineDefinitions().map { routine ->
            if (routine.id == routineId) {
                routine.copy(title = cleanTitle, startTime = startTime, endTime = endTime, activeWeekdays = activeWeekdays)
            } else routine
        }
        saveRoutineDefinitions(nextRoutines)
        refresh()
    }

    fun removeRoutine(routineId: RoutineId) {
        val routines = routineDefinitions()
        if (routines.none { it.id == routineId }) return
        // Step data has to be cleared before the config key is removed, because
        // templatesForDisplay needs that key to list a customised routine's steps.
        templatesForDisplay(routineId).forEach { clearStepData(it.id) }
        preferences.edit().remove(configKey(routineId)).apply()
        saveRoutineDefinitions(routines.filterNot { it.id == routineId })
        refresh()
    }

    fun updateDefaultTitle(stepId: String, title: String) {
        val cleanTitle = title.trim()
        if (cleanTitle.isBlank()) return
        updateTemplate(stepId) { it.copy(defaultTitle = cleanTitle) }
    }

    fun updatePictogram(stepId: String, pictogram: Pictogram) {
        // Choosing a pictogram discards any imported photo for the step, deleting both the file
        // and its key.
        removePhotoInternal(stepId)
        updateTemplate(stepId) { it.copy(defaultPictogram = pictogram) }
    }

    fun updatePlannedTime(stepId: String, plannedTime: String?) {
        // A blank or null time clears the planned time; a non-blank value must match HH:mm,
        // otherwise nothing is changed.
        val cleanTime = plannedTime?.trim()?.takeIf { it.isNotBlank() }
        if (cleanTime != null && !isClockTime(cleanTime)) return
        updateTemplate(stepId) { it.copy(plannedTime = cleanTime) }
    }

    fun updateTimerMinutes(stepId: String, minutes: Int?) {
        // Null removes the timer; any other value is clamped, so 0 becomes 1 and 90 becomes 60.
        updateTemplate(stepId) { it.copy(defaultTimerMinutes = minutes?.coerceIn(1, 60)) }
    }

    fun addStep(routineId: RoutineId, title: String, pictogram: Pictogram, plannedTime: String?, timerMinutes: Int?) {
        if (routineDefinitions().none { it.id == routineId }) return
        val cleanTitle = title.trim()
        val cleanTime = plannedTime?.trim()?.takeIf { it.isNotBlank() }
        if (cleanTitle.isBlank() || cleanTime != null && !isClockTime(cleanTime)) return
        // When the routine has no saved config, this starts from the catalog steps with their
        // overrides applied, and saving turns the list into a full config.
        val nextTemplates = templatesForDisplay(routineId).toMutableList()
        nextTemplates.add(
            StepTemplate(
                id = "custom_${UUID.randomUUID()}",
                routineId = routineId,
                defaultTitle = cleanTitle,
                defaultPictogram = pictogram,
                plannedTime = cleanTime,
                defaultTimerMinutes = timerMinutes?.coerceIn(1, 60)
            )
        )
        saveTemplates(routineId, nextTemplates)
        refresh()
    }

    /**
     * direction is added to the step's index. For example, index 2 with direction -1 gives target
     * 1: removeAt(2) takes the step out and add(1) puts it back one place earlier. Moving past
     * either end is ignored.
     */
    fun moveStep(stepId: String, direction: Int) {
        val routineId = routineIdForStep(stepId) ?: return
        val nextTemplates = templatesForDisplay(routineId).toMutableList()
        val index = nextTemplates.indexOfFirst { it.id == stepId }
        val targetIndex = index + direction
        if (index < 0 || targetIndex !in nextTemplates.indices) return
        nextTemplates.add(targetIndex, nextTemplates.removeAt(index))
        saveTemplates(routineId, nextTemplates)
        refresh()
    }

    fun removeStep(stepId: String) {
        val routineId = routineIdForStep(stepId) ?: return
        val templates = templatesForDisplay(routineId)
        // The last remaining step of a routine cannot be removed.
        if (templates.size <= 1 || templates.none { it.id == stepId }) return
        saveTemplates(routineId, templates.filterNot { it.id == stepId })
        clearStepData(stepId)
        refresh()
    }

    /**
     * Stores today's date next to the replacement, so buildStep uses it only on the same day. It
     * also resets the acknowledgement flag for today.
     */
    fun changeToday(stepId: String, replacementTitle: String, pictogram: Pictogram) {
        val replacement = replacementTitle.trim()
        if (replacement.isEmpty()) return
        preferences.edit()
            .putString(changeDateKey(stepId), today())
            .putString(changeTitleKey(stepId), replacement)
            .putString(changePictogramKey(stepId), pictogram.name)
            .putBoolean(changeAcknowledgedKey(stepId), false)
            .apply()
        refresh()
    }

    fun clearTodayChange(stepId: String) {
        preferences.edit()
            .remove(changeDateKey(stepId))
            .remove(changeTitleKey(stepId))
            .remove(changePictogramKey(stepId))
            .remove(changeAcknowledgedKey(stepId))
            .apply()
        refresh()
    }

    fun updateNotifications(enabled: Boolean) {
        preferences.edit().putBoolean("notifications_enabled", enabled).apply()
        refresh()
    }

    fun isParentPinValid(pin: String): Boolean {
        return preferences.getString("parent_pin", "2468") == pin
    }

    fun updateParentPin(pin: String) {
        // Only four-character all-digit strings are stored; anything else is dropped with no
        // feedback.
        if (pin.length == 4 && pin.all(Char::isDigit)) {
            preferences.edit().putString("parent_pin", pin).apply()
        }
    }

    /**
     * Runs on the IO dispatcher. If the URI cannot be opened or the bitmap cannot be decoded, the
     * lambda returns early and the stored photo key and state stay unchanged. Each step always
     * writes to the same "<stepId>.jpg", so a new import replaces the old file.
     */
    suspend fun importPhoto(stepId: String, uri: Uri) = withContext(Dispatchers.IO) {
        val photoDirectory = File(context.filesDir, "visual-support")
        if (!photoDirectory.exists()) photoDirectory.mkdirs()
        val output = File(photoDirectory, "$stepId.jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            val bitmap = BitmapFactory.decodeStream(input) ?: return@withContext
            output.outputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            }
            // The bitmap is only needed for compression, so its memory is released straight away.
            bitmap.recycle()
        } ?: return@withContext
        preferences.edit().putString(photoKey(stepId), output.absolutePath).apply()
        refresh()
    }

    fun removePhoto(stepId: String) {
        removePhotoInternal(stepId)
        refresh()
    }

    /**
     * Clears only today's done and choice keys, because those keys embed today's date. It also
     * clears every same-day change, whatever date it was stored under.
     */
    fun resetToday(routineId: RoutineId) {
        val editor = preferences.edit()
        templatesForDisplay(routineId).forEach { template ->
            editor.remove(doneKey(template.id))
            editor.remove(choiceKey(template.id))
            editor.remove(changeDateKey(template.id))
            editor.remove(changeTitleKey(template.id))
            editor.remove(changePictogramKey(template.id))
            editor.remove(changeAcknowledgedKey(template.id))
        }
        editor.apply()
        refresh()
    }

    /**
     * The first save for a catalog-only routine writes its full step list as config. From then on
     * that config takes precedence over the catalog and its title_, pictogram_ and timer_
     * overrides.
     */
    private fun updateTemplate(stepId: String, transform: (StepTemplate) -> StepTemplate) {
        val routineId = routineIdForStep(stepId) ?: return
        saveTemplates(routineId, templatesForDisplay(routineId).map { template ->
            if (template.id == stepId) transform(template) else template
        })
        refresh()
    }

    /**
     * Searches every routine's step list, so steps are assumed to have ids that are unique across
     * routines. An unknown id gives null, and every caller then does nothing.
     */
    private fun routineIdForStep(stepId: String): RoutineId? =
        routineDefinitions().firstNotNullOfOrNull { routine ->
            routine.id.takeIf { templatesForDisplay(it).any { template -> template.id == stepId } }
        }

    private fun buildState(): AppState {
        // Sorting the start-time strings works because TIME_PATTERN forces zero-padded HH:mm,
        // where text order matches clock order.
        val routines = routineDefinitions().sortedBy { it.startTime }.map { routine ->
            Routine(
                id = routine.id,
                title = routine.title,
                startTime = routine.startTime,
                endTime = routine.endTime,
                activeWeekdays = routine.activeWeekdays,
                steps = templatesForDisplay(routine.id).map { buildStep(it) }
            )
        }
        return AppState(
            routines = routines,
            notificationsEnabled = preferences.getBoolean("notifications_enabled", false)
        )
    }

    private fun buildStep(template: StepTemplate): RoutineStep {
        // A change stored on an earlier day no longer matches today(), so the step falls back to
        // its default title and carries no change pictogram.
        val hasChangeToday = preferences.getString(changeDateKey(template.id), null) == today()
        // A stored replacement title that is blank or missing falls back to the template's default
        // title.
        val changedTitle = if (hasChangeToday) preferences.getString(changeTitleKey(template.id), null)?.takeIf { it.isNotBlank() } ?: template.defaultTitle else template.defaultTitle
        return RoutineStep(
            template = template,
            title = changedTitle,
            photoPath = preferences.getString(photoKey(template.id), null),
            pictogram = template.defaultPictogram,
            timerMinutes = template.defaultTimerMinutes,
            isDone = preferences.getBoolean(doneKey(template.id), false),
            isChangedToday = hasChangeToday,
            originalTitle = if (hasChangeToday) template.defaultTitle else null,
            changeAcknowledged = preferences.getBoolean(changeAcknowledgedKey(template.id), false),
            changePictogram = if (hasChangeToday) {
                // A stored name that matches no Pictogram entry, or a missing value, resolves to
                // CHOICE.
                preferences.getString(changePictogramKey(template.id), null)
                    ?.let { stored -> Pictogram.entries.firstOrNull { it.name == stored } ?: Pictogram.CHOICE }
                    ?: Pictogram.CHOICE
            } else null,
            selectedChoice = preferences.getString(choiceKey(template.id), null)
        )
    }

    /**
     * Only a missing or unparseable stored value selects the catalog. A stored array whose entries
     * are all invalid gives an empty list, not the defaults.
     */
    private fun routineDefinitions(): List<RoutineDefinition> =
        savedRoutineDefinitions() ?: RoutineCatalog.defaultRoutineDefinitions

    private fun savedRoutineDefinitions(): List<RoutineDefinition>? {
        val raw = preferences.getString(ROUTINE_DEFINITIONS_KEY, null) ?: return null
        // A JSON error anywhere, for example an element that is not an object, turns the whole
        // result into null via getOrNull.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val id = obj.optString("id")
                    val title = obj.optString("title")
                    val startTime = obj.optionalString("startTime").orEmpty()
                    val endTime = obj.optionalString("endTime").orEmpty()
                    // Entries with a blank id, a blank title or an invalid period are skipped one
                    // by one.
                    if (id.isNotBlank() && title.isNotBlank() && isValidPeriod(startTime, endTime)) {
                        add(
                            RoutineDefinition(
                                id = RoutineId(id),
                                title = title,
                                startTime = startTime,
                                endTime = endTime,
                                activeWeekdays = obj.optJSONArray("weekdays")
                                    ?.weekdaysFromJson()
                                    ?.takeIf { it.isNotEmpty() }
                                    ?: DayOfWeek.entries.toSet()
                            )
                        )
                    }
                }
            }
        }.getOrNull()
    }

    private fun saveRoutineDefinitions(routines: List<RoutineDefinition>) {
        val array = JSONArray()
        routines.forEach { routine ->
            array.put(
                JSONObject()
                    .put("id", routine.id.value)
                    .put("title", routine.title)
                    .put("startTime", routine.startTime)
                    .put("endTime", routine.endTime)
                    .put("weekdays", JSONArray(routine.activeWeekdays.map { it.value }))
            )
        }
        preferences.edit().putString(ROUTINE_DEFINITIONS_KEY, array.toString()).apply()
    }

    /**
     * Saved config wins. Otherwise the catalog steps for this routine get the per-step title,
     * pictogram and timer overrides stored under separate keys.
     */
    private fun templatesForDisplay(routineId: RoutineId): List<StepTemplate> =
        savedTemplates(routineId) ?: RoutineCatalog.templates
            .filter { it.routineId == routineId }
            .map { template ->
                val title = preferences.getString(titleKey(template.id), null)?.takeIf { it.isNotBlank() } ?: template.defaultTitle
                val pictogram = preferences.getString(pictogramKey(template.id), null)
                    ?.let { stored -> Pictogram.entries.firstOrNull { it.name == stored } ?: template.defaultPictogram }
                    ?: template.defaultPictogram
                // The contains check means the getInt fallback value is not used in practice;
                // without a stored key the catalog timer, possibly null, is kept.
                val timer = if (preferences.contains(timerKey(template.id))) {
                    preferences.getInt(timerKey(template.id), template.defaultTimerMinutes ?: 1)
                } else template.defaultTimerMinutes
                template.copy(defaultTitle = title, defaultPictogram = pictogram, defaultTimerMinutes = timer)
            }

    private fun savedTemplates(routineId: RoutineId): List<StepTemplate>? {
        val raw = preferences.getString(configKey(routineId), null) ?: return null
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val id = obj.optString("id")
                    val title = obj.optString("title")
                    // Steps with a blank id or title are dropped; an unknown pictogram name
                    // becomes CHOICE.
                    if (id.isBlank() || title.isBlank()) continue
                    val pictogram = obj.optString("pictogram").let { stored -> Pictogram.entries.firstOrNull { it.name == stored } }
                        ?: Pictogram.CHOICE
                    add(
                        StepTemplate(
                            id = id,
                            routineId = routineId,
                            defaultTitle = title,
                            defaultPictogram = pictogram,
                            plannedTime = obj.optionalString("plannedTime"),
                            defaultTimerMinutes = if (obj.has("timerMinutes") && !obj.isNull("timerMinutes")) {
                                // Timers read from storage are clamped to 1..60 just like new
                                // input, so out-of-range JSON values are brought into range.
                                obj.getInt("timerMinutes").coerceIn(1, 60)
                            } else null,
                            choices = obj.optJSONArray("choices")?.jsonStrings().orEmpty()
                        )
                    )
                }
            }.takeIf { it.isNotEmpty() }
        }.getOrNull()
    }

    private fun saveTemplates(routineId: RoutineId, templates: List<StepTemplate>) {
        val array = JSONArray()
        templates.forEach { template ->
            array.put(
                JSONObject()
                    .put("id", template.id)
                    .put("title", template.defaultTitle)
                    .put("pictogram", template.defaultPictogram.name)
                    .put("plannedTime", template.plannedTime ?: JSONObject.NULL)
                    .put("timerMinutes", template.defaultTimerMinutes ?: JSONObject.NULL)
                    .put("choices", JSONArray(template.choices))
            )
        }
        preferences.edit().putString(configKey(routineId), array.toString()).apply()
    }

    private fun clearStepData(stepId: String) {
        removePhotoInternal(stepId)
        val editor = preferences.edit()
        // Every step-scoped preference key ends with "_<stepId>".
        preferences.all.keys
            .filter { it.endsWith("_$stepId") }
            .forEach(editor::remove)
        editor.apply()
    }

    private fun removePhotoInternal(stepId: String) {
        // Deletes the file before the key, since the key holds the only stored path to it.
        preferences.getString(photoKey(stepId), null)?.let { File(it).delete() }
        preferences.edit().remove(photoKey(stepId)).apply()
    }

    private fun JSONArray.jsonStrings(): List<String> = buildList {
        // Blank strings are dropped, so empty choices never survive a save and reload.
        for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let(::add)
    }

    private fun JSONArray.weekdaysFromJson(): Set<DayOfWeek> = buildSet {
        for (i in 0 until length()) {
            // Values outside 1..7, and non-numbers, which optInt turns into 0, are skipped because
            // DayOfWeek.of would throw on them.
            val value = optInt(i, 0)
            if (value in 1..7) add(DayOfWeek.of(value))
        }
    }

    /**
     * Absent keys, JSON null, blank text and the literal text "null" in any letter case all give
     * null.
     */
    private fun JSONObject.optionalString(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name)
            .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    private fun isClockTime(value: String): Boolean = TIME_PATTERN.matches(value)

    /**
     * The start must be strictly earlier than the end, so "08:00" to "08:00" is rejected.
     * TIME_PATTERN is checked first so that LocalTime.parse never receives malformed text.
     */
    private fun isValidPeriod(startTime: String, endTime: String): Boolean =
        isClockTime(startTime) && isClockTime(endTime) &&
            LocalTime.parse(startTime).isBefore(LocalTime.parse(endTime))

    /**
     * ISO date such as 2024-05-01, taken from the device's default time zone; keys built from it
     * change when the local date changes.
     */
    private fun today(): String = LocalDate.now().toString()
    private fun doneKey(id: String) = "done_${today()}_$id"
    private fun choiceKey(id: String) = "choice_${today()}_$id"
    private fun titleKey(id: String) = "title_$id"
    private fun photoKey(id: String) = "photo_$id"
    private fun pictogramKey(id: String) = "pictogram_$id"
    private fun timerKey(id: String) = "timer_$id"
    private fun configKey(routineId: RoutineId) = "routine_config_${routineId.value}"
    private fun changeDateKey(id: String) = "change_date_$id"
    private fun changeTitleKey(id: String) = "change_title_$id"
    private fun changePictogramKey(id: String) = "change_pictogram_$id"
    /**
     * Unlike the other change keys, the acknowledgement flag embeds today's date, so an
     * acknowledgement does not carry over to the next day.
     */
    private fun changeAcknowledgedKey(id: String) = "change_ack_${today()}_$id"

    private companion object {
        const val ROUTINE_DEFINITIONS_KEY = "routine_definitions"
        /**
         * Accepts 24-hour HH:mm from 00:00 to 23:59 only, with two digits required for the hour.
         */
        val TIME_PATTERN = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")
    }
}
