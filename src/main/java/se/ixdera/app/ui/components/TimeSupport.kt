/*
 * Shows a countdown timer for one step that can be started, paused, resumed and restarted once it
 * runs out. Both state values are saved per stepId. Time left is worked out on every recomposition
 * from a saved start time, the seconds left at the last pause, and a clock that ticks once per
 * second. formatSeconds renders the result as minutes and seconds.
 */
package se.ixdera.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
fun ActivityTimer(stepId: String, minutes: Int) {
    // Null while stopped. The key means a new stepId resets both values, and saving them lets the
    // timer survive recreation.
    var startedAtMillis by rememberSaveable(stepId) { mutableStateOf<Long?>(null) }
    // Holds the seconds left at the last pause. Null means the timer has never been paused, so
    // counting starts from the full duration.
    var pausedSeconds by rememberSaveable(stepId) { mutableStateOf<Long?>(null) }
    val nowMillis by rememberClockMillis()
    val totalSeconds = minutes * 60L
    val baseSeconds = pausedSeconds ?: totalSeconds
    // Subtracts whole elapsed seconds from the base and clamps at zero. For example, with 10
    // minutes and a start 125 seconds ago, 600 - 125 = 475, shown as 07:55.
    val remainingSeconds = startedAtMillis
        ?.let { started -> (baseSeconds - (nowMillis - started) / 1000L).coerceAtLeast(0L) }
        ?: baseSeconds
    // Becomes false at zero even though startedAtMillis is still set, which brings back the start
    // button.
    val running = startedAtMillis != null && remainingSeconds > 0L

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Timer", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        Box(modifier = Modifier.padding(top = 4.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(
                progress = { remainingSeconds.toFloat() / totalSeconds.toFloat() },
                modifier = Modifier.size(76.dp),
                strokeWidth = 8.dp,
            )
            Text(formatSeconds(remainingSeconds), fontWeight = FontWeight.Bold)
        }
        if (running) {
            TextButton(onClick = {
                pausedSeconds = remainingSeconds
                startedAtMillis = null
            }, modifier = Modifier.padding(top = 4.dp)) { Text("Pausa") }
        } else {
            Button(
                onClick = {
                    if (remainingSeconds == 0L) pausedSeconds = totalSeconds
                    startedAtMillis = System.currentTimeMillis()
                },
                modifier = Modifier.padding(top = 7.dp),
            ) {
                Text(
                    when {
                        remainingSeconds == 0L -> "Starta igen"
                        pausedSeconds == null -> "Starta $minutes min"
                        else -> "Fortsätt"
                    },
                )
            }
        }
    }
}

// Current wall-clock time, refreshed once per second.
@Composable
private fun rememberClockMillis(): State<Long> = produceState(System.currentTimeMillis()) {
    while (true) {
        value = System.currentTimeMillis()
        delay(1_000)
    }
}

fun formatSeconds(seconds: Long): String {
    val minutes = seconds / 60L
    val rest = seconds % 60L
    // Minutes are not capped, so 3725 seconds shows as 62:05.
    return String.format(Locale.getDefault(), "%02d:%02d", minutes, rest)
}
