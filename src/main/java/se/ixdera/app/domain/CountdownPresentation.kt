/*
 * Carries a countdown's label, seconds left and clamped progress fraction.
 */
package se.ixdera.app.domain

data class CountdownPresentation(
    val label: String,
    val secondsRemaining: Long,
    val progress: Float,
)
