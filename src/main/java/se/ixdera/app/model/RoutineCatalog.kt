/*
 * Supplies the built-in starting data: two routine definitions, morning and after school, and a
 * flat list of step templates. Templates are not nested under definitions; each one points to its
 * routine only through a RoutineId.
 */
package se.ixdera.app.model

import java.time.DayOfWeek

object RoutineCatalog {
    /**
     * Both definitions share this set, which leaves out weekends, so neither default routine is
     * active on Saturday or Sunday.
     */
    private val SCHOOL_WEEKDAYS = setOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
    )

    /**
     * Times are written as HH:mm strings, for example morning from 06:00 to 08:30.
     */
    val defaultRoutineDefinitions: List<RoutineDefinition> = listOf(
        RoutineDefinition(
            id = RoutineId.MORNING,
            title = "Morgon",
            startTime = "06:00",
            endTime = "08:30",
            activeWeekdays = SCHOOL_WEEKDAYS,
        ),
        RoutineDefinition(
            id = RoutineId.AFTER_SCHOOL,
            title = "Efter skolan",
            startTime = "13:00",
            endTime = "20:00",
            activeWeekdays = SCHOOL_WEEKDAYS,
        ),
    )

    /**
     * There are eight morning templates and three after-school ones. Optional fields such as
     * plannedTime, defaultTimerMinutes and choices are set only on the steps that need them. The
     * toilet pictogram is used three times, but each use has its own distinct id.
     */
    val templates: List<StepTemplate> = listOf(
        StepTemplate("morning_toilet_start", RoutineId.MORNING, "Gå upp och kissa", Pictogram.TOILET),
        StepTemplate("morning_tv", RoutineId.MORNING, "Titta på TV", Pictogram.TV),
        StepTemplate("morning_dress", RoutineId.MORNING, "Klä på dig", Pictogram.CLOTHES, plannedTime = "07:45"),
        StepTemplate("morning_breakfast", RoutineId.MORNING, "Ät frukost", Pictogram.BREAKFAST, defaultTimerMinutes = 10),
        StepTemplate("morning_teeth", RoutineId.MORNING, "Borsta tänderna", Pictogram.TEETH),
        StepTemplate("morning_bag", RoutineId.MORNING, "Packa väskan", Pictogram.BAG),
        StepTemplate("morning_toilet_end", RoutineId.MORNING, "Gå på toaletten", Pictogram.TOILET),
        StepTemplate("morning_school", RoutineId.MORNING, "Åk till skolan", Pictogram.SCHOOL, plannedTime = "08:15"),
        StepTemplate("afternoon_toilet", RoutineId.AFTER_SCHOOL, "Gå på toaletten", Pictogram.TOILET),
        StepTemplate("afternoon_snack", RoutineId.AFTER_SCHOOL, "Ta något att äta", Pictogram.SNACK),
        StepTemplate(
            "afternoon_choice",
            RoutineId.AFTER_SCHOOL,
            "Välj TV eller dator",
            Pictogram.CHOICE,
            choices = listOf("Titta på TV", "Spela dator"),
        ),
    )
}
