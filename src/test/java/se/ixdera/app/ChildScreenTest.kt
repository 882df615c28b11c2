package se.ixdera.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.ixdera.app.data.RoutineRepository
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.RoutineId

@RunWith(RobolectricTestRunner::class)
class ChildScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeActivities()

    private fun catalogRoutine(keep: RoutineId, drop: RoutineId, title: String, vararg done: String) {
        val repository = RoutineRepository(context)
        repository.updateRoutine(keep, title, "00:00", "23:59", everyDay)
        repository.removeRoutine(drop)
        done.forEach(repository::markDone)
    }

    @Test
    fun showsCurrentAndNextStepOfActiveRoutine() {
        catalogRoutine(RoutineId.MORNING, RoutineId.AFTER_SCHOOL, "Morgon", "morning_toilet_start", "morning_tv")
        launch()
        rule.onNodeWithText("Morgon").assertIsDisplayed()
        rule.onNodeWithContentDescription("Klä på dig").assertIsDisplayed()
        rule.onNodeWithText("Klä på dig").assertIsDisplayed()
        rule.onNodeWithText("07:45").assertIsDisplayed()
        rule.scrollTo("Ät frukost")
    }

    @Test
    fun klarAdvancesAndFinishes() {
        testRoutine("Ett", "Två")
        launch()
        rule.onNodeWithText("Klar").performClick()
        rule.onNodeWithText("Två").assertIsDisplayed()
        rule.onNodeWithText("Ett").assertDoesNotExist()
        rule.onNodeWithText("Klar").performClick()
        rule.onNodeWithText("Klart för nu.").assertIsDisplayed()
    }

    @Test
    fun choiceIsSavedAndMarksStepDone() {
        catalogRoutine(RoutineId.AFTER_SCHOOL, RoutineId.MORNING, "Efter skolan", "afternoon_toilet", "afternoon_snack")
        launch()
        rule.onNodeWithText("Välj TV eller dator").assertIsDisplayed()
        rule.onNodeWithText("Spela dator").performClick()
        rule.onNodeWithText("Klart för nu.").assertIsDisplayed()
        val step = stored().single().steps.last()
        assertEquals("Spela dator", step.selectedChoice)
        assertTrue(step.isDone)
    }

    @Test
    fun countdownToNextTimedStep() {
        val repository = testRoutine("Ett")
        val later = LocalTime.now().plusMinutes(2).toString().take(5)
        repository.addStep(repository.state.value.routines.single().id, "Senare", Pictogram.PLAY, later, null)
        launch()
        rule.scrollTo("Nästa: Senare $later")
        // Under two minutes are left; the minute the launch takes can cross does not matter.
        rule.onNode(SemanticsMatcher("countdown") { node ->
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text != later && Regex("0[01]:\\d\\d").matches(it.text) }
        }).assertExists()
    }

    @Test
    fun stepTimerStartsAndPauses() {
        val repository = testRoutine()
        repository.addStep(repository.state.value.routines.single().id, "Ät", Pictogram.MEAL, null, 5)
        launch()
        rule.onNodeWithText("Starta 5 min").performClick()
        rule.onNodeWithText("Pausa").performClick()
        rule.onNodeWithText("Fortsätt").assertIsDisplayed()
    }

    @Test
    fun changeNoticeIsShownAndAcknowledged() {
        val repository = testRoutine("Ett", "Två")
        repository.changeToday(repository.state.value.routines.single().steps.first().template.id, "Bada", Pictogram.BED)
        launch()
        rule.onNodeWithText("PLANEN ÄNDRAD").assertIsDisplayed()
        rule.onNodeWithText("Nu: Bada").assertIsDisplayed()
        rule.onNodeWithText("Ok! vi jobbar vidare").performClick()
        rule.onNodeWithText("PLANEN ÄNDRAD").assertDoesNotExist()
    }

    @Test
    fun noRoutineNowShowsTheNextOne() {
        testRoutine("Ett", days = setOf(LocalDate.now().dayOfWeek.plus(1)))
        launch()
        rule.onNodeWithText("Ingen rutin just nu").assertIsDisplayed()
        rule.onNodeWithText("Nästa: Test klockan 00:00").assertIsDisplayed()
    }

    @Test
    fun parentModeNeedsTheRightPinAndBackLeavesIt() {
        val scenario = launch()
        rule.openParentMode("1111")
        rule.onNodeWithText("Fel PIN-kod").assertIsDisplayed()
        rule.onNodeWithText("PIN-kod").performTextReplacement("2468")
        rule.onNodeWithText("Öppna").performClick()
        rule.onNodeWithText("Veckoschema").assertIsDisplayed()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Veckoschema").assertDoesNotExist()
        rule.onNodeWithContentDescription("Förälderläge").assertIsDisplayed()
    }
}
