package se.ixdera.app

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.DayOfWeek
import se.ixdera.app.data.RoutineRepository
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.RoutineId

val context: Context get() = ApplicationProvider.getApplicationContext()
val everyDay = DayOfWeek.entries.toSet()

/** What the app has stored, read by a fresh repository. */
fun stored() = RoutineRepository(context).state.value.routines

/** Replaces the catalog with one routine "Test", 00:00–23:59 on the given days, with the given steps. */
fun testRoutine(vararg steps: String, days: Set<DayOfWeek> = everyDay): RoutineRepository {
    val repository = RoutineRepository(context)
    repository.addRoutine("Test", "00:00", "23:59", days)
    repository.removeRoutine(RoutineId.MORNING)
    repository.removeRoutine(RoutineId.AFTER_SCHOOL)
    steps.forEach { repository.addStep(repository.state.value.routines.single().id, it, Pictogram.PLAY, null, null) }
    return repository
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also(launched::add)

/** Closes what launch() started, so no screen of an earlier test keeps ticking. */
fun closeActivities() {
    launched.forEach(ActivityScenario<MainActivity>::close)
    launched.clear()
}

/** Scrolls the screen's list until the node with this text is composed and shown. */
fun ComposeTestRule.scrollTo(text: String) = onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

fun ComposeTestRule.openParentMode(pin: String = "2468") {
    onNodeWithContentDescription("Förälderläge").performClick()
    onNodeWithText("PIN-kod").performTextInput(pin)
    onNodeWithText("Öppna").performClick()
}
