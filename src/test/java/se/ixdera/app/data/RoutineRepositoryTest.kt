/*
 * Checks RoutineRepository's validation and storage rules against the "ixdera" shared preferences.
 * Invalid input leaves state unchanged and numbers are clamped. Day-bound changes expire, and a
 * malformed stored routine is skipped without losing the rest. Several tests write preference keys
 * directly, then call refresh() so the repository reloads what is stored. Each starts from the
 * default catalog with the MORNING and AFTER_SCHOOL routines.
 */
package se.ixdera.app.data

import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.ixdera.app.context
import se.ixdera.app.everyDay
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.RoutineCatalog
import se.ixdera.app.model.RoutineId

@RunWith(RobolectricTestRunner::class)
class RoutineRepositoryTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own repository.
     */
    private val repository = RoutineRepository(context)
    /**
     * The same file the repository persists to, used here to plant or inspect raw keys.
     */
    private val preferences = context.getSharedPreferences("ixdera", Context.MODE_PRIVATE)
    /**
     * Id of the first default morning step; per-step keys such as change_date_ and photo_ end with
     * it.
     */
    private val first = "morning_toilet_start"

    private fun morning() = repository.state.value.routines.first { it.id == RoutineId.MORNING }
    private fun firstStep() = morning().steps.first()

    @Test
    fun routinesNeedTitleWeekdaysAndStartBeforeEnd() {
        // Four rejected edits: blank title, no weekdays, start equal to end, and end before start.
        // The titles must still equal the defaults.
        repository.addRoutine(" ", "08:00", "09:00", everyDay)
        repository.addRoutine("A", "08:00", "09:00", emptySet())
        repository.addRoutine("A", "09:00", "09:00", everyDay)
        repository.updateRoutine(RoutineId.MORNING, "Ny", "08:00", "07:00", everyDay)
        assertEquals(RoutineCatalog.defaultRoutineDefinitions.map { it.title }, repository.state.value.routines.map { it.title })
        // A valid edit is stored with its title trimmed.
        repository.updateRoutine(RoutineId.MORNING, " Ny ", "05:00", "07:00", setOf(DayOfWeek.SUNDAY))
        assertEquals(listOf("Ny", "05:00", setOf(DayOfWeek.SUNDAY)), morning().let { listOf(it.title, it.startTime, it.activeWeekdays) })
    }

    @Test
    fun timersAreClampedAndNullRemovesThem() {
        // Clamping: 0 becomes 1, and both 90 and the 99 given to addStep become 60. null clears
        // the timer.
        repository.updateTimerMinutes(first, 0)
        assertEquals(1, firstStep().timerMinutes)
        repository.updateTimerMinutes(first, 90)
        assertEquals(60, firstStep().timerMinutes)
        repository.updateTimerMinutes(first, null)
        assertNull(firstStep().timerMinutes)
        repository.addStep(RoutineId.MORNING, "Ny", Pictogram.PLAY, null, 99)
        assertEquals(60, morning().steps.last().timerMinutes)
    }

    @Test
    fun plannedTimeMustBeTwoDigitClockTime() {
        // Only "07:30" is accepted. "7:30" has a one-digit hour and "24:00" is out of range, so
        // both leave it unchanged. A blank value clears it.
        repository.updatePlannedTime(first, "07:30")
        repository.updatePlannedTime(first, "7:30")
        repository.updatePlannedTime(first, "24:00")
        assertEquals("07:30", firstStep().template.plannedTime)
        repository.updatePlannedTime(first, " ")
        assertNull(firstStep().template.plannedTime)
    }

    @Test
    fun movesPastEitherEndAreIgnoredAndTheLastStepStays() {
        val ids = morning().steps.map { it.template.id }
        // Moving the first step up or the last step down changes nothing.
        repository.moveStep(first, -1)
        repository.moveStep(ids.last(), 1)
        assertEquals(ids, morning().steps.map { it.template.id })
        // Removing every step in turn leaves the last one, because the repository will not remove
        // a routine's only remaining step.
        ids.forEach(repository::removeStep)
        assertEquals(listOf(ids.last()), morning().steps.map { it.template.id })
    }

    @Test
    fun changeCountsOnlyOnTheDayItWasSaved() {
        repository.changeToday(first, "Bada", Pictogram.BED)
        assertTrue(firstStep().isChangedToday)
        // Backdating the saved change date to yesterday expires the change on reload, and the
        // default title returns.
        preferences.edit().putString("change_date_$first", LocalDate.now().minusDays(1).toString()).commit()
        repository.refresh()
        assertFalse(firstStep().isChangedToday)
        assertEquals("Gå upp och kissa", firstStep().title)
    }

    @Test
    fun resetTodayKeepsEditsAndPhotos() {
        // An edited default title and a stored photo survive resetToday. Done state, the chosen
        // option and today's change are all cleared.
        repository.updateDefaultTitle(first, "Vakna")
        preferences.edit().putString("photo_$first", "/bild.jpg").commit()
        repository.markDone(first)
        repository.choose(first, "TV")
        repository.changeToday(first, "Bada", Pictogram.BED)
        repository.resetToday(RoutineId.MORNING)
        val step = firstStep()
        assertEquals(listOf(false, null, false), listOf(step.isDone, step.selectedChoice, step.isChangedToday))
        assertEquals(listOf("Vakna", "/bild.jpg"), listOf(step.title, step.photoPath))
    }

    @Test
    fun pinMustBeFourDigits() {
        // A five-digit PIN and one with a letter are both rejected, so the earlier PIN still
        // validates.
        repository.updateParentPin("12345")
        repository.updateParentPin("12a4")
        assertTrue(repository.isParentPinValid("2468"))
        repository.updateParentPin("1357")
        assertTrue(repository.isParentPinValid("1357"))
    }

    @Test
    fun malformedSavedRoutineIsDroppedAlone() {
        // Entry "b" has an empty title and "c" a one-digit hour. Only "a" loads, and because it
        // has no weekdays field it gets every day.
        preferences.edit().putString(
            "routine_definitions",
            """[{"id":"a","title":"A","startTime":"08:00","endTime":"09:00"},{"id":"b","title":"","startTime":"08:00","endTime":"09:00"},{"id":"c","title":"C","startTime":"9:00","endTime":"10:00"}]"""
        ).commit()
        repository.refresh()
        val routine = repository.state.value.routines.single()
        assertEquals(listOf("A", everyDay), listOf(routine.title, routine.activeWeekdays))
    }

    @Test
    fun removeRoutineClearsItsStepData() {
        // Creates per-step keys first, so the check below shows that removal deleted them along
        // with the routine's config key.
        repository.updateTimerMinutes(first, 5)
        repository.markDone(first)
        repository.removeRoutine(RoutineId.MORNING)
        assertTrue(preferences.all.keys.none { it.endsWith("_$first") || it == "routine_config_MORNING" })
        assertEquals(listOf("Efter skolan"), repository.state.value.routines.map { it.title })
    }
}
