/*
 * Draws the header row of a week schedule list, with a title and an instruction text stacked on
 * the left and a back button on the right that calls onBack. Content is an extension on
 * LazyItemScope, so it can only be called where such a scope is available, such as inside a lazy
 * list item.
 */
package se.ixdera.app.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

internal class WeekScheduleItemLambda(
    private val onBack: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            Modifier.fillMaxWidth(),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            // weight(1f) lets the text column take all the width the button leaves, which pushes
            // the button to the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The texts are Swedish, and the escapes encode å and ö.
                Text(
                    text = "Veckoschema",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(
                    text = "Tryck p\u00e5 ett bildst\u00f6d f\u00f6r att flytta det mellan dagar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // onClick is onBack itself, so each tap calls it directly with no extra handling.
            TextButton(
                onClick = onBack,
                content = { Text("Tillbaka") },
            )
        }
    }
}
