/*
 * Shows the child's view of today's routines, recomputed from a clock that ticks once per second.
 * ChildScreen picks the first active routine that still has a current step. If there is none, it
 * shows either a card naming the next scheduled routine or a finished message. Otherwise it builds
 * a lazy list with a header, an optional change notice, the current step with a done button or
 * choice buttons, an optional countdown and the next step. The screen keeps no state besides the
 * clock, and every user action goes out through the callbacks, keyed by the step's template id.
 */
package se.ixdera.app.ui.child

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import se.ixdera.app.domain.activeRoutinesFor
import se.ixdera.app.domain.nextRoutineFor
import se.ixdera.app.domain.nextTimedCountdown
import se.ixdera.app.domain.progress
import se.ixdera.app.model.AppState
import se.ixdera.app.model.Pictogram
import se.ixdera.app.model.Routine
import se.ixdera.app.model.RoutineStep
import se.ixdera.app.ui.components.ActivityTimer
import se.ixdera.app.ui.components.PictogramSupport
import se.ixdera.app.ui.components.VisualSupport
import se.ixdera.app.ui.components.formatSeconds

/**
 * onMarkDone and onAcknowledgeChange receive a step template id. onChoose receives that id plus
 * the chosen text, so the caller must update AppState for the screen to move on.
 */
@Composable
fun ChildScreen(
    state: AppState,
    onMarkDone: (String) -> Unit,
    onChoose: (String, String) -> Unit,
    onAcknowledgeChange: (String) -> Unit,
    onParentRequested: () -> Unit
) {
    // Because now changes every second, this composable recomposes on each tick. The active
    // routines, the chosen routine and the countdown are all re-evaluated against the new time.
    val now by rememberCurrentDateTime()
    // Active routines come from the current weekday and local time, so the same state can produce
    // a different screen as the clock crosses a routine's window.
    val activeRoutines = activeRoutinesFor(state.routines, now.dayOfWeek, now.toLocalTime())
    // Active routines whose progress has no current step are skipped. A finished routine therefore
    // does not hide a later active routine that still has work left.
    val routine = activeRoutines.firstOrNull { it.progress().current != null }
    // This splits the two cases where no routine can be shown. If nothing is active now, the next
    // scheduled routine is looked up. If active routines exist but all are finished, a finished
    // message is shown instead.
    if (routine == null) {
        if (activeRoutines.isEmpty()) {
            NoRoutineScreen(nextRoutine = nextRoutineFor(state.routines, now.dayOfWeek, now.toLocalTime()), onParentRequested = onParentRequested)
        } else {
            FinishedRoutinesScreen(onParentRequested = onParentRequested)
        }
        // Returning here keeps the LazyColumn below from being built with a null routine.
        return
    }

    val progress = routine.progress()
    // Only the current and next steps are checked, in that order. If both were changed today and
    // neither is acknowledged, the current step's change is shown first. After it is acknowledged,
    // the next step's change appears on a later recomposition.
    val visibleChange = listOfNotNull(progress.current, progress.next).firstOrNull {
        it.isChangedToday && !it.changeAcknowledged
    }
    // The step that follows the changed one, depending on whether the change is current or next.
    val stepAfterChange = when (visibleChange?.template?.id) {
        // Branches are tried in order. A change on the current step lists the next step after it,
        // and a change on the next step lists the later step. Otherwise no follow-up is shown.
        progress.current?.template?.id -> progress.next
        progress.next?.template?.id -> progress.later
        else -> null
    }
    LazyColumn(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header always comes first, so the parent-mode button stays reachable whatever else
        // the list contains.
        item { ChildHeader(routine.title, onParentRequested) }
        visibleChange?.let { changed ->
            item { ChangeCard(changed, changed.template.id == progress.current?.template?.id, stepAfterChange, onAcknowledgeChange) }
        }
        if (progress.current == null) {
            item { FinishedRoutine(routine.title) }
            return@LazyColumn
        }
        item { progress.current?.let { CurrentStepCard(it, onMarkDone, onChoose) } }
        // The countdown card appears only when the routine reports a timed countdown for now.
        // Since now ticks, secondsRemaining and progress refresh once per second.
        routine.nextTimedCountdown(now)?.let { countdown ->
            item { CountdownCard(countdown.label, countdown.secondsRemaining, countdown.progress) }
        }
        progress.next?.let { next ->
            item { NextStepCard(next) }
        }
    }
}

/**
 * produceState runs this loop in a coroutine tied to the composition. The loop ends only when the
 * caller leaves composition, which cancels it at delay. The initial value gives the first frame a
 * real time before the loop starts.
 */
@Composable
private fun rememberCurrentDateTime() = produceState(initialValue = LocalDateTime.now()) {
    while (true) {
        value = LocalDateTime.now()
        // A fixed one-second sleep is not aligned to second boundaries, so the shown time can
        // trail the wall clock by up to about a second.
        delay(1000)
    }
}

@Composable
private fun ChildHeader(
    routineTitle: String,
    onParentRequested: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // weight(1f) lets the title take the remaining width, which pushes the lock button to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(routineTitle, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        }
        IconButton(onClick = onParentRequested) {
            // The content description is the accessibility label read for the lock icon.
            Icon(Icons.Outlined.Lock, contentDescription = "Förälderläge")
        }
    }
}

@Composable
private fun SectionLabel(text: String, color: Color) {
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(4.dp))
}

/**
 * step is the changed step to announce and nextStep is the optional step after it. Pressing the
 * button reports the changed step's template id. Once the state marks it acknowledged,
 * ChildScreen's filter drops this card on the next recomposition.
 */
@Composable
private fun ChangeCard(
    step: RoutineStep,
    isCurrent: Boolean,
    nextStep: RoutineStep?,
    onAcknowledgeChange: (String) -> Unit
) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Column(Modifier.padding(16.dp)) {
            Text("PLANEN ÄNDRAD", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The 64 dp picture is smaller than the 128 dp one on the current step card, so
                // the notice stays secondary to the main task.
                VisualSupport(step, Modifier.size(64.dp))
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(text = "${if (isCurrent) "Nu: " else "Sedan: "}${step.title}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    nextStep?.let { Text("Därefter: ${it.title}", style = MaterialTheme.typography.bodyMedium) }
                }
            }
            Button(onClick = { onAcknowledgeChange(step.template.id) }, modifier = Modifier.padding(top = 12.dp)) {
                Text("Ok! vi jobbar vidare")
            }
        }
    }
}

/**
 * A step with no choices gets one "Klar" button that reports its template id. A step with choices
 * gets one outlined button per choice instead, so a step with choices has no separate done action
 * here.
 */
@Composable
private fun CurrentStepCard(
    step: RoutineStep,
    onDone: (String) -> Unit,
    onChoose: (String, String) -> Unit
) {
    Card(
        shape = MaterialTheme.shapes.extraLarge,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            VisualSupport(step, Modifier.size(128.dp))
            Spacer(Modifier.height(14.dp))
            Text(
                text = step.title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // The chip has an empty onClick, so it only displays the planned time. It is omitted
            // when plannedTime is null.
            step.template.plannedTime?.let { plannedTime ->
                AssistChip(
                    onClick = {},
                    label = { Text(plannedTime, style = MaterialTheme.typography.labelLarge) },
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
            step.timerMinutes?.let { timerMinutes ->
                Spacer(Modifier.height(12.dp))
                // ActivityTimer is given the template id together with the minutes, and is shown
                // only when the step has timerMinutes.
                ActivityTimer(step.template.id, timerMinutes)
            }
            if (step.template.choices.isEmpty()) {
                Button(
                    onClick = { onDone(step.template.id) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp)
                        .height(56.dp)
                ) {
                    Text(
                        text = "Klar",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            } else {
                Spacer(Modifier.height(18.dp))
                Text("Välj vad du vill göra", style = MaterialTheme.typography.titleMedium)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each button has weight(1f), so the choices share the row equally after the
                    // 10 dp gaps. For example, three choices in a 300 dp row get (300 − 20) / 3 ≈
                    // 93 dp each.
                    step.template.choices.forEach { choice ->
                        OutlinedButton(
                            onClick = { onChoose(step.template.id, choice) },
                            modifier = Modifier
                                .weight(1f)
                                .height(56.dp)
                        ) {
                            Text(choice, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the upcoming step as a compact row with a 56 dp picture, plus the planned time when one is
 * set.
 */
@Composable
private fun NextStepCard(step: RoutineStep) {
    Card(
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            VisualSupport(step, Modifier.size(56.dp))
            Spacer(Modifier.width(14.dp))
            Column {
                Text(step.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                step.template.plannedTime?.let { plannedTime ->
                    Text(plannedTime, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * progress is handed to LinearProgressIndicator unchanged. That Material 3 indicator treats it as
 * a fraction from 0 to 1.
 */
@Composable
private fun CountdownCard(label: String, secondsRemaining: Long, progress: Float) {
    Card(
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(label, fontWeight = FontWeight.Bold)
            // secondsRemaining is shown through the shared formatSeconds helper, so this card and
            // other timers display time the same way.
            Text(formatSeconds(secondsRemaining), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 3.dp))
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(10.dp).clip(MaterialTheme.shapes.small))
        }
    }
}

/**
 * A centered completion message showing the CHOICE pictogram and the routine's title under
 * "Klart.".
 */
@Composable
private fun FinishedRoutine(routineTitle: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 56.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PictogramSupport(Pictogram.CHOICE, null, Modifier.size(96.dp))
        Spacer(Modifier.height(16.dp))
        Text("Klart.", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(routineTitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    }
}

/**
 * Shown when routines are active now but none has a current step left. Unlike NoRoutineScreen, it
 * looks up no next routine.
 */
@Composable
private fun FinishedRoutinesScreen(onParentRequested: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The title takes the remaining width so the lock button sits at the row's end,
            // matching ChildHeader.
            Text("Min Rytm", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onParentRequested) {
                Icon(Icons.Outlined.Lock, contentDescription = "Förälderläge")
            }
        }
        Text("Klart för nu.", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 56.dp))
    }
}

/**
 * nextRoutine comes from nextRoutineFor. When it is null the card shows only the headline.
 */
@Composable
private fun NoRoutineScreen(nextRoutine: Routine?, onParentRequested: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Min Rytm", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onParentRequested) {
                Icon(Icons.Outlined.Lock, contentDescription = "Förälderläge")
            }
        }
        Card(modifier = Modifier.padding(top = 44.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Ingen rutin just nu", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                if (nextRoutine != null) {
                    // startTime is inserted through string templating, so its text form decides
                    // how the time reads.
                    Text("Nästa: ${nextRoutine.title} klockan ${nextRoutine.startTime}", modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
