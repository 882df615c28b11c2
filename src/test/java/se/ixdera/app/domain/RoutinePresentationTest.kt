/*
 * Plain JVM tests of the pure presentation functions: step progress, which routines are active or
 * come next, and the step and morning countdowns. A fixed Monday at 08:00 serves as "now", so each
 * countdown's seconds and progress fraction can be checked exactly.
 */
package se.ixdera.app.domain

import java.time.DayOfWeek.MONDAY
import java.time.DayOfWeek.TUESDAY
import java.time.LocalDateTime
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.Routine
import se.ixdera.app.model.RoutineId
import se.ixdera.app.model.RoutineStep
import se.ixdera.app.model.StepTemplate

class RoutinePresentationTest {
    private val monday = LocalDateTime.of(2026, 12, 14, 8, 0)

    /**
     * Builds a step whose title equals its id, with an optional planned clock time.
     */
    private fun step(id: String, done: Boolean = false, time: String? = null) = RoutineStep(
        StepTemplate(id, RoutineId("r"), id, Pictogram.PLAY, plannedTime = time), id, null, Pictogram.PLAY, null, done, false, null, false, null, null
    )

    /**
     * Passing no weekdays makes the routine active every day.
     */
    private fun routine(title: String, start: String, end: String, vararg days: java.time.DayOfWeek, steps: List<RoutineStep> = emptyList()) =
        Routine(RoutineId(title), title, start, end, days.toSet().ifEmpty { java.time.DayOfWeek.entries.toSet() }, steps)

    @Test
    fun progressStartsAtFirstUndoneStep() {
        // The current step is the first undone one ("b"). The next and later steps simply follow
        // it, so the done "c" still shows as next. Two of the four steps are done. When every step
        // is done, all three slots are null.
        val steps = listOf(step("a", done = true), step("b"), step("c", done = true), step("d"))
        val progress = routine("R", "08:00", "09:00", steps = steps).progress()
        assertEquals(listOf("b", "c", "d"), listOf(progress.current, progress.next, progress.later).map { it?.title })
        assertEquals(2, progress.completedCount)
        val finished = routine("R", "08:00", "09:00", steps = listOf(step("a", done = true))).progress()
        assertEquals(listOf(null, null, null), listOf(finished.current, finished.next, finished.later))
    }

    @Test
    fun activeRoutinesFollowTimeAndWeekday() {
        // The start is inclusive and the end exclusive: at 09:00 "A" has ended. Active routines
        // are listed with "B" first. A routine with an unparseable start is never active and does
        // not throw.
        val a = routine("A", "08:00", "09:00")
        val b = routine("B", "06:00", "10:00", MONDAY)
        val broken = routine("C", "x", "10:00")
        val routines = listOf(a, b, broken)
        assertEquals(listOf(b, a), activeRoutinesFor(routines, MONDAY, LocalTime.of(8, 0)))
        assertEquals(listOf(b), activeRoutinesFor(routines, MONDAY, LocalTime.of(9, 0)))
        assertEquals(listOf(a), activeRoutinesFor(routines, TUESDAY, LocalTime.of(8, 30)))
    }

    @Test
    fun nextRoutineIsLaterTodayOrOnTheNextDays() {
        val a = routine("A", "08:00", "09:00", MONDAY)
        val b = routine("B", "07:00", "08:00", TUESDAY)
        // At 07:59 "A" is still ahead today. At 08:00 it has begun, so the answer moves on to
        // Tuesday's "B". With only "A" the result is null rather than wrapping round to next
        // Monday.
        assertEquals(a, nextRoutineFor(listOf(a, b), MONDAY, LocalTime.of(7, 59)))
        assertEquals(b, nextRoutineFor(listOf(a, b), MONDAY, LocalTime.of(8, 0)))
        assertNull(nextRoutineFor(listOf(a), MONDAY, LocalTime.of(8, 0)))
    }

    @Test
    fun countdownToFirstUndoneStepPlannedLaterToday() {
        // At 08:00 the 07:00 step has passed and the 08:10 step is done, so "Sen" counts down: 30
        // minutes is 1800 seconds. At 09:00 no undone step lies ahead.
        val steps = listOf(step("Förr", time = "07:00"), step("Gjort", done = true, time = "08:10"), step("Sen", time = "08:30"))
        val countdown = routine("R", "06:00", "10:00", steps = steps).nextTimedCountdown(monday)!!
        assertEquals(CountdownPresentation("Nästa: Sen 08:30", 1800, 1f), countdown)
        assertNull(routine("R", "06:00", "10:00", steps = steps).nextTimedCountdown(monday.withHour(9)))
    }

    @Test
    fun morningCountdownWindows() {
        // At 07:40, the 300 seconds to 07:45 over a 15-minute window give 300/900. At 07:00 the
        // value caps at 1. At 08:00, 900 seconds to school give 0.5, which implies a 30-minute
        // window. From 08:15 there is no countdown.
        assertEquals(CountdownPresentation("Till kläder 07:45", 300, 300 / 900f), morningCountdown(monday.withHour(7).withMinute(40)))
        assertEquals(1f, morningCountdown(monday.withHour(7).withMinute(0))!!.progress)
        assertEquals(CountdownPresentation("Till skolan 08:15", 900, 0.5f), morningCountdown(monday))
        assertNull(morningCountdown(monday.withMinute(15)))
    }
}
