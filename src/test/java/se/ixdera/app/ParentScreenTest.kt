package se.ixdera.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.DayOfWeek
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import se.ixdera.app.model.Pictogram

@RunWith(RobolectricTestRunner::class)
class ParentScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeActivities()

    private fun openParent(vararg steps: String, days: Set<DayOfWeek> = everyDay) = testRoutine(*steps, days = days).let {
        launch().also { rule.openParentMode() }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun field() = rule.onNode(hasSetTextAction())

    private fun stepAction(step: String, action: String) {
        rule.scrollTo(step)
        click(step)
        rule.onNodeWithText(action).performScrollTo().performClick()
    }

    private fun steps() = stored().single().steps

    @Test
    fun addRoutineRefusesBlankNameAndSavesAValidOne() {
        openParent("Ett")
        click("Ny rutin")
        rule.onNodeWithText("Start").performTextInput("1800")
        rule.onNodeWithText("Slut").performTextInput("2000")
        rule.onNodeWithText("mån").performScrollTo().performClick()
        click("Spara")
        assertEquals(1, stored().size)
        click("Ny rutin")
        rule.onNodeWithText("Namn").performTextInput("Kväll")
        rule.onNodeWithText("Start").performTextInput("1800")
        rule.onNodeWithText("Slut").performTextInput("2000")
        rule.onNodeWithText("mån").performScrollTo().performClick()
        rule.onNodeWithText("tis").performScrollTo().performClick()
        click("Spara")
        rule.scrollTo("mån, tis")
        rule.onNodeWithText("Kväll").assertIsDisplayed()
        rule.onNodeWithText("18:00–20:00").assertIsDisplayed()
    }

    @Test
    fun editRoutine() {
        openParent("Ett")
        click("Ändra")
        rule.onNodeWithText("Slut").performTextReplacement("2100")
        click("Spara")
        rule.onNodeWithText("00:00–21:00").assertIsDisplayed()
    }

    @Test
    fun removeRoutine() {
        openParent("Ett")
        click("Ta bort")
        rule.onNodeWithText("Test").assertDoesNotExist()
        assertTrue(stored().isEmpty())
    }

    @Test
    fun editStepTitle() {
        openParent("Ett")
        stepAction("Ett", "Ändra titel")
        field().performTextReplacement("Bada")
        click("Spara")
        rule.scrollTo("Bada")
        assertEquals("Bada", steps().single().title)
    }

    @Test
    fun chooseStepPictogram() {
        openParent("Ett")
        stepAction("Ett", "Välj bildstöd")
        rule.onNodeWithContentDescription("Dator").performClick()
        assertEquals(Pictogram.COMPUTER, steps().single().pictogram)
    }

    @Test
    fun setAndClearPlannedTime() {
        openParent("Ett")
        stepAction("Ett", "Ändra tid")
        field().performTextInput("0745")
        rule.onNodeWithText("07:45").assertExists()
        click("Spara")
        rule.scrollTo("07:45")
        stepAction("Ett", "Ändra tid")
        field().performTextReplacement("")
        click("Spara")
        assertNull(steps().single().template.plannedTime)
    }

    @Test
    fun setAndClearTimer() {
        openParent("Ett")
        stepAction("Ett", "Ändra timer")
        field().performTextInput("10")
        click("Spara")
        rule.scrollTo("Timer 10 min")
        stepAction("Ett", "Ändra timer")
        field().performTextReplacement("")
        click("Spara")
        assertNull(steps().single().timerMinutes)
    }

    @Test
    fun addStep() {
        openParent("Ett")
        click("Nytt steg")
        rule.onNodeWithText("Titel").performTextInput("Två")
        rule.onNodeWithText("Tid, valfri").performTextInput("0800")
        rule.onNodeWithText("Timer i minuter, valfri").performTextInput("5")
        rule.onNodeWithContentDescription("Frukost").performScrollTo().performClick()
        click("Spara")
        rule.onNodeWithText("Två").assertExists()
        val step = steps().last()
        assertEquals(listOf("Två", "08:00", 5, Pictogram.BREAKFAST), listOf(step.title, step.template.plannedTime, step.timerMinutes, step.pictogram))
    }

    @Test
    fun moveStepDown() {
        openParent("Ett", "Två")
        stepAction("Ett", "Flytta ned")
        assertEquals(listOf("Två", "Ett"), steps().map { it.title })
    }

    @Test
    fun removeStep() {
        openParent("Ett", "Två")
        stepAction("Ett", "Ta bort steg")
        rule.onNodeWithText("Ett").assertDoesNotExist()
        assertEquals(listOf("Två"), steps().map { it.title })
    }

    @Test
    fun changeStepForTodayAndClearIt() {
        val scenario = openParent("Ett")
        stepAction("Ett", "Ändra idag")
        rule.onNodeWithText("Titel").performTextInput("Bada")
        rule.onNodeWithContentDescription("Sova").performScrollTo().performClick()
        click("Spara")
        rule.scrollTo("Idag: Bada")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("PLANEN ÄNDRAD").assertIsDisplayed()
        rule.openParentMode()
        stepAction("Ett", "Ta bort dagens ändring")
        assertFalse(steps().single().isChangedToday)
    }

    @Test
    fun resetTodayClearsProgress() {
        testRoutine("Ett", "Två")
        launch()
        click("Klar")
        rule.openParentMode()
        assertTrue(steps().first().isDone)
        click("Nollställ idag")
        assertFalse(steps().first().isDone)
    }

    @Test
    fun importAndRemovePhoto() {
        val scenario = openParent("Ett")
        stepAction("Ett", "Välj foto")
        val image = File(context.cacheDir, "bild.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        scenario.onActivity {
            val request = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        }
        rule.scrollTo("Ett")
        click("Ett")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Ta bort foto").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(File(steps().single().photoPath!!).exists())
        click("Ta bort foto")
        assertNull(steps().single().photoPath)
    }

    @Test
    fun changePinAndOpenWithTheNewOne() {
        openParent("Ett")
        click("Byt PIN-kod")
        field().performTextInput("1357")
        click("Spara")
        click("Lämna")
        rule.openParentMode("1357")
        rule.onNodeWithText("Veckoschema").assertIsDisplayed()
    }

    @Test
    fun weekScheduleMovesRoutineToTheNextDay() {
        openParent("Ett", days = setOf(DayOfWeek.SUNDAY))
        click("Veckoschema")
        rule.scrollTo("Test")
        click("Test")
        assertEquals(setOf(DayOfWeek.MONDAY), stored().single().activeWeekdays)
        rule.scrollTo("Tillbaka")
        click("Tillbaka")
        rule.onNodeWithText("Ny rutin").assertIsDisplayed()
    }

    @Test
    fun exitLeavesParentMode() {
        openParent("Ett")
        click("Lämna")
        rule.onNodeWithContentDescription("Förälderläge").assertIsDisplayed()
    }
}
